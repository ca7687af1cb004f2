/*
 * Forwards each new agreement Boolean to the view model's onAgreedChange.
 */
package com.dorronex.app.feature.login

internal class AgreementChangeAction(private val viewModel: LoginViewModel) : (Boolean) -> Unit {
    override operator fun invoke(it: Boolean) {
        viewModel.onAgreedChange(it)
    }
}
