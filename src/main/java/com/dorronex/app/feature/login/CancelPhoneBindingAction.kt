/*
 * Callable adapter that cancels phone binding through the view model.
 */
package com.dorronex.app.feature.login

internal class CancelPhoneBindingAction(private val viewModel: LoginViewModel) : () -> Unit {
    override operator fun invoke() {
        viewModel.cancelPhoneBinding()
    }
}
