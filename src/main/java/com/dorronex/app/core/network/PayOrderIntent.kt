package com.dorronex.app.core.network

import kotlinx.serialization.Serializable

/** 支付订单的返回。支付宝渠道带 alipayOrderStr 与是否沙箱。 */
@Serializable
data class PayOrderIntent(
    val paymentNo: String,
    val channel: String,
    val alipayOrderStr: String? = null,
    val alipayPaymentSandbox: Boolean? = null,
)
