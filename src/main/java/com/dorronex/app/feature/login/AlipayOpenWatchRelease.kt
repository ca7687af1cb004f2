/*
 * Undoes an Alipay-open watch when its effect is disposed by detaching the lifecycle observer and
 * cancelling both callbacks posted on the decor view.
 */
package com.dorronex.app.feature.login

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AlipayOpenWatchRelease(
    private val
        owner: LifecycleOwner,
    private val
        observer: LifecycleEventObserver,
    private val
        decor: View,
    private val
        watchdog: Runnable,
    private val
        cameBack: Runnable,
) :
        DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Both runnables are removed so that neither pending post runs after disposal.
        decor.removeCallbacks(watchdog)
        decor.removeCallbacks(cameBack)
    }
}
