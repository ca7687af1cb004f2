/*
 * Flow collector that runs onLoginSuccess once for every emitted Unit and ignores the value
 * itself.
 */
package com.dorronex.app.feature.login

import kotlinx.coroutines.flow.FlowCollector

internal class LoginSuccessCollector(private val onLoginSuccess: () -> Unit) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        onLoginSuccess()
    }
}
