package com.dorronex.app.core.network

import kotlinx.serialization.Serializable

/**
 * 绑定手机号确认请求。
 * password、wechatAuthCode 可选，缺省为 null。
 */
@Serializable
data class BindPhoneConfirmRequest(
    val phone: String,
    val ticket: String,
    val password: String? = null,
    val wechatAuthCode: String? = null,
)
