/*
 * A second disposable-effect result whose dispose likewise performs no work.
 */
package com.dorronex.app.feature.login

import androidx.compose.runtime.DisposableEffectResult

class AlipayOpenWatchDisposable2 :
        DisposableEffectResult {
    override fun dispose() {
        // Nothing to release.
    }
}
