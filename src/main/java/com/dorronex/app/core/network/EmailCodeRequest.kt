/*
 * Serializable request body pairing an email address with a scene string.
 */
package com.dorronex.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class EmailCodeRequest(
    val email: String,
    val scene: String,
)
