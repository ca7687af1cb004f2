/*
 * Serializable request body holding an email, a verification code and a password together.
 */
package com.dorronex.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class EmailPasswordRequest(
    val email: String,
    val code: String,
    val password: String,
)
