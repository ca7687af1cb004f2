/*
 * Callable adapter that starts one-tap login through the view model.
 */
package com.dorronex.app.feature.login

internal class OneTapLoginAction(private val viewModel: LoginViewModel) : () -> Unit {
    override operator fun invoke() {
        viewModel.loginWithOneTap()
    }
}
