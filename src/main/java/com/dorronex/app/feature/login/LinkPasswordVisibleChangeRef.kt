/*
 * Binds a LoginViewModel's onLinkPasswordVisibleChange into a Boolean callback; the arity 1 and
 * the descriptor (Z)V both describe its single boolean parameter.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.dorronex.app.feature.login

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LinkPasswordVisibleChangeRef(
    viewModel: LoginViewModel,
) :
    FunctionReferenceImpl(
        1,
        viewModel,
        LoginViewModel::class.java,
        "onLinkPasswordVisibleChange",
        "onLinkPasswordVisibleChange(Z)V",
        0,
    ),
    Function1<Boolean, Unit> {
    /**
     * Passes the visibility flag on as given; no toggling happens here.
     */
    override fun invoke(visible: Boolean) {
        (receiver as LoginViewModel).onLinkPasswordVisibleChange(visible)
    }
}
