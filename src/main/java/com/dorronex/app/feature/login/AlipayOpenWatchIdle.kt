/*
 * Cleanup result of an Alipay-open watch while no attempt is active; disposing it has no effect.
 */
package com.dorronex.app.feature.login

import androidx.compose.runtime.DisposableEffectResult

class AlipayOpenWatchIdle :
        DisposableEffectResult {
    override fun dispose() {
        // Nothing to release.
    }
}
