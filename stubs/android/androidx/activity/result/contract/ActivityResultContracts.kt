/*
 * Stand-in for androidx.activity's result contracts: each one starts its request on the activity
 * and reads the answer that is available right away. The photo picker answers as a user who picks
 * one photo: a plain solid-colour PNG that it writes to the app's cache.
 */
package androidx.activity.result.contract

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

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

    class PickVisualMedia : ActivityResultContract<Unit, Uri?>() {
        override fun launch(activity: Activity, input: Unit): Uri? {
            val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = Color(0x4C, 0x8B, 0xC9); fillRect(0, 0, 64, 64); dispose() }
            val file = File(activity.cacheDir, "picked-${System.nanoTime()}.png")
            ImageIO.write(image, "png", file)
            return Uri.fromFile(file)
        }
    }
}
