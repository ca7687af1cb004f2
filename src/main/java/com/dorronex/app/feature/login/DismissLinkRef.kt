/*
 * Packages LoginViewModel.dismissLink as a bound no-argument function value, so invoking it runs
 * dismissLink on that exact instance.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.dorronex.app.feature.login

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissLinkRef(viewModel: LoginViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        LoginViewModel::class.java,
        "dismissLink",
        "dismissLink()V",
        0,
    ),
    Function0<Unit> {
    /**
     * The arity 0 given to the constructor matches this parameterless invoke.
     */
    override fun invoke() {
        (receiver as LoginViewModel).dismissLink()
    }
}
