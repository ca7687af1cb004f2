/*
 * Enumerates the login flow's modes: SMS, password, email, reset and phone binding.
 */
package com.dorronex.app.feature.login

enum class LoginMode { SMS, PASSWORD, EMAIL_PASSWORD, EMAIL_REGISTER, EMAIL_RESET, PHONE_RESET, BIND_PHONE }
