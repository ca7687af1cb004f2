/*
 * Defines the three login providers, each carrying a Chinese label for display.
 */
package com.dorronex.app.feature.login

/** 登录方式 (支付宝/微信/邮箱). */
enum class LoginProvider(val displayName: String) {
    ALIPAY("支付宝"),
    WECHAT("微信"),
    EMAIL("邮箱");
}
