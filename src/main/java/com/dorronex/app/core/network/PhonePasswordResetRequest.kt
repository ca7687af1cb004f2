package com.dorronex.app.core.network

import kotlinx.serialization.Serializable

/** 忘记密码：手机号 + 验证码 + 新密码。 */
@Serializable
data class PhonePasswordResetRequest(
    val phone: String,
    val code: String,
    val password: String,
)
