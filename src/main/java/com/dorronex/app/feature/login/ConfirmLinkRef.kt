/*
 * Bound no-argument function reference that runs confirmLink on the LoginViewModel given at
 * construction.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.dorronex.app.feature.login

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ConfirmLinkRef(viewModel: LoginViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        LoginViewModel::class.java,
        "confirmLink",
        "confirmLink()V",
        0,
    ),
    Function0<Unit> {
    /**
     * The name and descriptor passed above must match this target: confirmLink with no arguments
     * and no return value.
     */
    override fun invoke() {
        (receiver as LoginViewModel).confirmLink()
    }
}
