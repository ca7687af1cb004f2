/*
 * Second adapter with identical behaviour: each LoginMode goes to onModeChange.
 */
package com.dorronex.app.feature.login

internal class LoginModeChangeAction2(private val viewModel: LoginViewModel) : (LoginMode) -> Unit {
    override operator fun invoke(it: LoginMode) {
        viewModel.onModeChange(it)
    }
}
