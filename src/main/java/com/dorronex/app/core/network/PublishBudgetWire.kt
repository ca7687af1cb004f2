/*
 * Serializable publish budget holding a whole-cent price and a unit label.
 */
package com.dorronex.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PublishBudgetWire(
    val priceCents: Long,
    val priceUnit: String,
)
