/*
 * Runs one login submission for a state snapshot: a reset goes to resetPassword, a WeChat
 * phone-binding step goes to checkPhoneBinding, and any other mode signs in and passes the
 * response to accept.
 */
package com.dorronex.app.feature.login

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

@Suppress("LongMethod")
internal suspend fun LoginViewModel.performLogin(state: LoginViewModel.UiState) {
    try {
        if (state.resetting) {
            resetPassword(state)
        } else if (state.mode == LoginMode.BIND_PHONE &&
            state.bindingProvider == LoginProvider.WECHAT
        ) {
            checkPhoneBinding(state)
        } else {
            // Only email-password login passes EMAIL as the account provider; every other mode
            // passes null.
            val accountProvider = when (state.mode) {
                LoginMode.EMAIL_PASSWORD -> LoginProvider.EMAIL
                else -> null
            }
            val response = signIn(state)
            accept(response, accountProvider)
        }
    } catch (cause: CancellationException) {
        // CancellationException is itself an Exception, so rethrowing it first keeps cancellation
        // from showing up as a login error.
        throw cause
    } catch (error: Exception) {
        _uiState.update {
            it.copy(error = authRequestError(error, state))
        }
    } finally {
        _uiState.update { it.copy(loading = false) }
    }
}
