/*
 * Suspending adapter that takes a string and returns the WechatAuthOutcome produced by
 * WechatAuthLauncher.authorize, using the stored context.
 */
package com.dorronex.app.feature.login

import android.content.Context

internal class WechatAuthAction(private val appContext: Context?) : suspend (String) -> WechatAuthOutcome {
    override suspend operator fun invoke(it: String): WechatAuthOutcome =
        WechatAuthLauncher.authorize(appContext!!, it)
}
