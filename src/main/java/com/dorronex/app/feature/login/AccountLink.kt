/*
 * Holds the bind-on-login pre-login state; canConfirm is true only when not busy and, if
 * needsProof is set, a password has been entered.
 */
package com.dorronex.app.feature.login

/**
 * 「登录即绑定」预登录状态。[ticket] 登录即绑定票据；
 * [needsProof] 为 true 时须填写密码才能确认。
 */
data class AccountLink(
    val phone: String,
    val ticket: String,
    val needsProof: Boolean,
    val wechatVerify: Boolean,
    val password: String = "",
    val passwordVisible: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
) {
    val canConfirm get() = !busy && (!needsProof || password.isNotEmpty())
}
