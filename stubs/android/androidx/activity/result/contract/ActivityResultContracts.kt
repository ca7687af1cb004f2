/*
 * Stand-in for androidx.activity's result contracts: each one starts its request on the activity
 * and reads the answer that is available right away.
 */
package androidx.activity.result.contract

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager

data class ActivityResult(val resultCode: Int, val data: Intent?)

abstract class ActivityResultContract<I, O> {
    abstract fun launch(activity: Activity, input: I): O
}

object ActivityResultContracts {
    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        override fun launch(activity: Activity, input: Array<String>): Map<String, Boolean> {
            activity.requestPermissions(input, 0)
            return input.associateWith { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        }
    }

    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun launch(activity: Activity, input: Intent): ActivityResult {
            activity.startActivityForResult(input, 0)
            return ActivityResult(Activity.RESULT_CANCELED, null)
        }
    }
}
