/*
 * Cleanup result of an Alipay-open watch when the screen has no window to post on; disposing it
 * has no effect.
 */
package com.dorronex.app.feature.login

import androidx.compose.runtime.DisposableEffectResult

class AlipayOpenWatchNoWindow :
        DisposableEffectResult {
    override fun dispose() {
        // Nothing to release.
    }
}
