/*
 * Maps server codes 1000 and 1001 to the Alipay failure and invalid-code texts; all other codes go
 * to the shared ErrorMessages mapping.
 */
package com.dorronex.app.feature.login

import com.dorronex.app.core.network.ErrorMessages

/**
 * 支付宝 auth_code 换 session 的错误文案映射。
 */
object AlipayLoginErrors {
    fun server(code: Int, serverMessage: String?): String = when (code) {
        1000 -> AlipayAuth.MSG_FAILED
        1001 -> AlipayAuth.MSG_INVALID_CODE
        else -> ErrorMessages.messageFor(code, serverMessage)
    }

    fun network(): String = AlipayAuth.MSG_NETWORK
}
