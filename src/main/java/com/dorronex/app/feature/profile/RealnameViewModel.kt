/*
 * Real-name verification: the server opens a certification for the typed name and ID number,
 * the face-verification SDK checks the person, and the server then records the result.
 */
package com.dorronex.app.feature.profile

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorronex.app.core.network.ApiService
import com.dorronex.app.core.network.ErrorMessages
import com.dorronex.app.core.network.RealnameStartRequest
import com.dorronex.app.core.network.RealnameTicket
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Sits between the view model and the face SDK. metaInfo supplies the device data for the start
 * request, and verify reports one integer result code through its callback.
 */
interface RealnameSdk {
    fun metaInfo(context: Context): String
    fun verify(activity: Activity, certifyId: String, onResult: (code: Int) -> Unit)
}

class RealnameViewModel @Inject constructor(
    private val apiService: ApiService,
) : ViewModel() {
    data class State(
        val name: String = "",
        val idNumber: String = "",
        val busy: Boolean = false,
        val verified: Boolean = false,
        val message: String? = null,
    )

    /**
     * Created directly instead of being injected, so every instance uses AliyunZimRealnameSdk.
     */
    private val sdk: RealnameSdk = AliyunZimRealnameSdk()
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun onName(value: String) = _state.update { it.copy(name = value.take(32)) }
    /**
     * Upper-casing turns a lowercase x check character into X before the 18-character cut is
     * applied.
     */
    fun onIdNumber(value: String) = _state.update { it.copy(idNumber = value.uppercase().take(18)) }

    fun verify(activity: Activity) {
        val current = _state.value
        // The request uses this snapshot, so edits made while it runs do not change what is sent.
        // Besides not being busy, the name must not be blank and the ID must be exactly 18
        // characters long.
        if (current.busy || current.name.isBlank() || current.idNumber.length != 18) return
        _state.update { it.copy(busy = true, message = null) }
        viewModelScope.launch {
            try {
                // The name is trimmed and the ID is sent exactly as stored.
                val start = apiService.startRealname(RealnameStartRequest(current.name.trim(), current.idNumber, sdk.metaInfo(activity)))
                val ticket = start.data
                if (start.code != 0 || ticket == null) {
                    _state.update { it.copy(busy = false, message = ErrorMessages.messageFor(start.code, start.message)) }
                    return@launch
                }
                // busy stays true after this coroutine ends. Only finish, called from the SDK
                // callback, clears it. The catch below covers the start request and the call into
                // the SDK, but not the request that finish makes.
                sdk.verify(activity, ticket.certifyId) { code -> finish(ticket, code) }
            } catch (_: Exception) {
                _state.update { it.copy(busy = false, message = ErrorMessages.NETWORK) }
            }
        }
    }

    // 1000 is the SDK's passed code; anything else ends the attempt without asking the server.
    private fun finish(ticket: RealnameTicket, code: Int) {
        // Any code other than 1000 ends the attempt locally and shows the code in the message; for
        // example, code 1001 shows "（1001）".
        if (code != 1000) {
            _state.update { it.copy(busy = false, message = "人脸核验未通过（$code），请重试") }
            return
        }
        // finish runs on whatever thread the SDK calls back on. Launching in viewModelScope moves
        // the server call into the view model's scope, and the state change goes through the
        // atomic update.
        viewModelScope.launch {
            try {
                val result = apiService.finishRealname(ticket)
                _state.update {
                    // verified is set only when the code is 0 and the data flag is true. A code-0
                    // reply whose flag is false or missing shows ErrorMessages.messageFor(0,
                    // message) and leaves verified false, so the button stays enabled.
                    if (result.code == 0 && result.data?.realnameVerified == true) it.copy(busy = false, verified = true, message = "实名认证已完成")
                    else it.copy(busy = false, message = ErrorMessages.messageFor(result.code, result.message))
                }
            } catch (_: Exception) {
                _state.update { it.copy(busy = false, message = ErrorMessages.NETWORK) }
            }
        }
    }
}
