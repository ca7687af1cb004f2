/*
 * Wraps a LoginViewModel as a callable no-argument reference that runs its cancelWechatLogin.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.dorronex.app.feature.login

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CancelWechatLoginRef(viewModel: LoginViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        LoginViewModel::class.java,
        "cancelWechatLogin",
        "cancelWechatLogin()V",
        0,
    ),
    Function0<Unit> {
    /**
     * The cast holds because the stored receiver is the view model passed to the constructor.
     */
    override fun invoke() {
        (receiver as LoginViewModel).cancelWechatLogin()
    }
}
