/*
 * Loads the friend-request privacy settings and saves one switch at a time; while a save runs the
 * switches are disabled, and a failed save keeps the old settings and shows the error.
 */
package com.dorronex.app.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorronex.app.core.network.ErrorMessages
import com.dorronex.app.feature.friend.FriendApi
import com.dorronex.app.feature.friend.FriendPrivacySettings
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Each option pairs its label with a getter and a copy-based setter over FriendPrivacySettings.
 * This lets set build the new settings for one switch without branching on the field.
 */
enum class FriendPrivacyOption(
    val label: String,
    val value: (FriendPrivacySettings) -> Boolean,
    val with: (FriendPrivacySettings, Boolean) -> FriendPrivacySettings,
) {
    PHONE("手机号", { it.byPhone }, { s, v -> s.copy(byPhone = v) }),
    ACCOUNT("账号", { it.byAccount }, { s, v -> s.copy(byAccount = v) }),
    QR_CODE("二维码名片", { it.byQrCode }, { s, v -> s.copy(byQrCode = v) }),
    GROUP("群聊", { it.byGroup }, { s, v -> s.copy(byGroup = v) }),
}

class FriendPrivacyViewModel @Inject constructor(
    private val friendApi: FriendApi,
) : ViewModel() {
    data class State(
        val settings: FriendPrivacySettings? = null,
        val busy: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun refresh() {
        /**
         * While a load or save runs, another refresh is dropped, not queued.
         */
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            request { friendApi.privacy() }
        }
    }

    /**
     * Does nothing until a load has produced settings, and nothing while busy. The new settings
     * are built from the snapshot taken here. Only the settings the server returns replace the
     * state, so a failed save leaves the old switches shown.
     */
    fun set(option: FriendPrivacyOption, enabled: Boolean) {
        val settings = _state.value.settings ?: return
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            request { friendApi.updatePrivacy(option.with(settings, enabled)) }
        }
    }

    /**
     * Shared by load and save. Code 0 with data replaces the settings. Any other code, or code 0
     * without data, keeps the settings and sets error through ErrorMessages.messageFor. busy is
     * cleared on every path except cancellation.
     */
    private suspend fun request(call: suspend () -> com.dorronex.app.core.network.ApiResponse<FriendPrivacySettings>) {
        try {
            val response = call()
            val data = response.data
            _state.update {
                if (response.code == 0 && data != null) it.copy(settings = data, busy = false)
                else it.copy(busy = false, error = ErrorMessages.messageFor(response.code, response.message))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            _state.update { it.copy(busy = false, error = ErrorMessages.NETWORK) }
        }
    }
}
