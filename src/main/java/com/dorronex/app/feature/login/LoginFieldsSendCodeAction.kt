/*
 * Callable adapter that forwards a no-argument call to the view model's sendCode.
 */
package com.dorronex.app.feature.login

internal class LoginFieldsSendCodeAction(private val viewModel: LoginViewModel) : () -> Unit {
    override operator fun invoke() {
        viewModel.sendCode()
    }
}
