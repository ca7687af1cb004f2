/*
 * Holds a serialized response with two token strings, a phone-binding flag and several optional
 * status fields.
 */
package com.dorronex.app.core.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode payloads that omit any field.
 */
@Serializable
data class PhoneBindingResult(
    val accessToken: String = "",
    val refreshToken: String = "",
    val needBindPhone: Boolean = false,
    val ticket: String? = null,
    val status: String? = null,
    val expiresInSeconds: Int? = null,
    val wechatVerify: Boolean? = null,
    val remainingAttempts: Int? = null
)
