/*
 * Cleanup result for a disposable effect; disposing it has no effect.
 */
package com.dorronex.app.feature.login

import androidx.compose.runtime.DisposableEffectResult

class AlipayOpenWatchDisposable1 :
        DisposableEffectResult {
    override fun dispose() {
        // Nothing to release.
    }
}
