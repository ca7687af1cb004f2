/*
 * Stand-in for androidx.activity's result contracts: each contract only names a request, and the
 * phone answers it at once (answer, called by the launcher). Permissions are requested on the
 * activity and read back; another activity started for a result comes back cancelled; the photo
 * picker answers as a user who picks one photo: a plain solid-colour PNG written to the app's cache.
 */
package androidx.activity.result.contract

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

data class ActivityResult(val resultCode: Int, val data: Intent?)

abstract class ActivityResultContract<I, O>

object ActivityResultContracts {
    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>()

    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>()

    class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
        interface VisualMediaType

        object ImageOnly : VisualMediaType
    }
}

/** The phone's answer to [input] sent through [contract]. */
@Suppress("UNCHECKED_CAST")
internal fun <I, O> answer(activity: Activity, contract: ActivityResultContract<I, O>, input: I): O = when (contract) {
    is ActivityResultContracts.RequestMultiplePermissions -> (input as Array<String>).let { permissions ->
        activity.requestPermissions(permissions, 0)
        permissions.associateWith { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }
    is ActivityResultContracts.StartActivityForResult -> {
        activity.startActivityForResult(input as Intent, 0)
        ActivityResult(Activity.RESULT_CANCELED, null)
    }
    is ActivityResultContracts.PickVisualMedia -> {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0x4C, 0x8B, 0xC9); fillRect(0, 0, 64, 64); dispose() }
        val file = File(activity.cacheDir, "picked-${System.nanoTime()}.png")
        ImageIO.write(image, "png", file)
        Uri.fromFile(file)
    }
    else -> error("no answer for $contract")
} as O
