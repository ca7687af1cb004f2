package com.dorronex.app.core.network

import kotlinx.serialization.Serializable

/** 支付订单请求体。 */
@Serializable
data class PayOrderRequest(
    val paymentNo: String,
    val channel: String,
    val platform: String? = null,
)
