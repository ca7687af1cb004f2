/*
 * Picks the one-tap login hint: without agreement it asks for consent first, otherwise it says
 * one-tap is unavailable.
 */
package com.dorronex.app.feature.login

/**
 * 手机号一键登录未上线时的纯逻辑（文案判定）：先判协议，再提示未上线。
 */
object AlternateLoginStub {
    const val ONE_TAP_UNAVAILABLE = "手机号一键登录尚未配置，暂不可用"
    const val AGREEMENT_REQUIRED = "请先阅读并同意《用户协议》与《隐私政策》"

    /** 手机号一键登录尚未上线时给用户的提示。 */
    fun oneTapMessage(agreed: Boolean): String =
        if (agreed) ONE_TAP_UNAVAILABLE else AGREEMENT_REQUIRED
}
