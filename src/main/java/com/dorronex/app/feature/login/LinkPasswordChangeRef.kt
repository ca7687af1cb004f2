/*
 * Exposes LoginViewModel.onLinkPasswordChange as a one-argument function value bound to a given
 * view model, so it can be passed as a String callback.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.dorronex.app.feature.login

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LinkPasswordChangeRef(viewModel: LoginViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        LoginViewModel::class.java,
        "onLinkPasswordChange",
        "onLinkPasswordChange(Ljava/lang/String;)V",
        0,
    ),
    Function1<String, Unit> {
    /**
     * Each call hands the password string unchanged to the bound view model.
     */
    override fun invoke(password: String) {
        (receiver as LoginViewModel).onLinkPasswordChange(password)
    }
}
