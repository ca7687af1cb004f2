package com.dorronex.app.feature.login

/** 支付宝授权结果。 */
sealed class AlipayAuthOutcome {
    /** 授权成功，持有 auth_code。 */
    data class Authorized(val authCode: String) : AlipayAuthOutcome()

    /** 失败或取消，持有展示给用户的中文文案。 */
    data class Failed(val message: String) : AlipayAuthOutcome()
}
