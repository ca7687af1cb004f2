/*
 * Adapter that hands each AlipayAuthOutcome to the view model's onAlipayAuthOutcome for
 * processing.
 */
package com.dorronex.app.feature.login

internal class AlipayAuthOutcomeAction(private val viewModel: LoginViewModel) : (AlipayAuthOutcome) -> Unit {
    override operator fun invoke(it: AlipayAuthOutcome) {
        viewModel.onAlipayAuthOutcome(it)
    }
}
