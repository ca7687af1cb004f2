/*
 * Stand-in for activity-compose, which no registry here serves: setContent keeps the activity's
 * Compose content so the host that renders it (desktop Compose) can show it, and the launcher
 * hands each request to the activity and reports back at once.
 */
package androidx.activity.compose

import android.app.Activity
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.answer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import java.util.WeakHashMap

object ComposeContents {
    private val contents = WeakHashMap<Activity, @Composable () -> Unit>()

    fun of(activity: Activity): (@Composable () -> Unit)? = contents[activity]

    internal fun set(activity: Activity, content: @Composable () -> Unit) {
        contents[activity] = content
    }
}

fun Activity.setContent(content: @Composable () -> Unit) = ComposeContents.set(this, content)

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: Activity,
    private val contract: ActivityResultContract<I, O>,
    private val onResult: State<(O) -> Unit>,
) {
    fun launch(input: I) {
        onResult.value(answer(activity, contract, input))
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as Activity
    val current = rememberUpdatedState(onResult)
    return remember(contract) { ManagedActivityResultLauncher(activity, contract, current) }
}
