/*
 * Display helper that swaps one fixed term in user-facing text.
 */
package com.dorronex.app.feature.profile

object AccountText {
    /** Swaps "德信号" in a message for "账号". A null input becomes an empty string. */
    fun display(text: String?): String = (text ?: "").replace("德信号", "账号")
}
