/*
 * Callable adapter that starts the view model's login when invoked.
 */
package com.dorronex.app.feature.login

internal class LoginAction(private val viewModel: LoginViewModel) : () -> Unit {
    override operator fun invoke() {
        viewModel.login()
    }
}
