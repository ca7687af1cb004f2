/*
 * Asks the backend to send a verification code for the current mode, choosing the SMS or email
 * endpoint and a purpose string. A response code of 0 starts the resend countdown and shows a sent
 * message. Any other response code, or a thrown exception, is stored as the screen error. The two
 * password modes return without a request, and sending is cleared in every case.
 */
package com.dorronex.app.feature.login

import com.dorronex.app.core.network.EmailCodeRequest
import com.dorronex.app.core.network.SmsCodeRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

@Suppress("LongMethod")
internal suspend fun LoginViewModel.performSendCode(state: LoginViewModel.UiState) {
    try {
        val response = when (state.mode) {
            // If pendingBindingAccess is null, checkNotNull throws IllegalStateException, and the
            // generic catch turns it into an error state.
            LoginMode.BIND_PHONE -> smsApi.sendBindingSmsCode(
                authorization = "Bearer ${checkNotNull(pendingBindingAccess)}",
                body = SmsCodeRequest(phone = state.phone, purpose = "BIND_PHONE")
            )
            LoginMode.SMS -> smsApi.sendSmsCode(
                SmsCodeRequest(
                    phone = state.phone,
                    purpose = if (state.resetting) "RESET_PHONE" else "LOGIN"
                )
            )
            // In both email modes the purpose depends only on state.resetting. For example,
            // EMAIL_RESET with resetting false still sends REGISTER_EMAIL.
            LoginMode.EMAIL_REGISTER -> smsApi.sendEmailCode(
                EmailCodeRequest(state.email.trim(), if (state.resetting) "RESET_EMAIL" else "REGISTER_EMAIL")
            )
            LoginMode.EMAIL_RESET -> smsApi.sendEmailCode(
                EmailCodeRequest(
                    email = state.email.trim(),
                    scene = if (state.resetting) "RESET_EMAIL" else "REGISTER_EMAIL"
                )
            )
            LoginMode.PHONE_RESET -> smsApi.sendSmsCode(
                SmsCodeRequest(
                    phone = state.phone,
                    purpose = if (state.resetting) "RESET_PHONE" else "LOGIN"
                )
            )
            // Returning from inside try still runs finally, so sending goes back to false.
            LoginMode.PASSWORD,
            LoginMode.EMAIL_PASSWORD -> return
        }
        if (response.code == 0) {
            // emailMode is taken from the snapshot, so the countdown matches the channel the code
            // was sent through.
            startCountdown(state.emailMode)
            val message = if (state.emailMode) "验证码已发送，请查收邮件" else "验证码已发送"
            _uiState.update {
                it.copy(
                    notice = message,
                    // Clear any previously typed code once a new binding code is sent.
                    code = if (state.mode == LoginMode.BIND_PHONE) "" else it.code
                )
            }
        } else {
            // A reply that arrives but has a nonzero code is reported through authError, which
            // receives the response itself.
            _uiState.update { it.copy(error = authError(response, state)) }
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (error: Exception) {
        _uiState.update {
            it.copy(
                error = authRequestError(error, state)
            )
        }
    } finally {
        _uiState.update { it.copy(sending = false) }
    }
}
