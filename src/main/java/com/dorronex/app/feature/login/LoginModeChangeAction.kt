/*
 * Adapter that passes each selected LoginMode on to the view model's onModeChange.
 */
package com.dorronex.app.feature.login

internal class LoginModeChangeAction(private val viewModel: LoginViewModel) : (LoginMode) -> Unit {
    override operator fun invoke(it: LoginMode) {
        viewModel.onModeChange(it)
    }
}
