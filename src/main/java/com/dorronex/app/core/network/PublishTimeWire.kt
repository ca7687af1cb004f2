/*
 * Serializable publish time whose date and clock default to null, plus required text.
 */
package com.dorronex.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PublishTimeWire(
    val date: String? = null,
    val clock: String? = null,
    val text: String,
)
