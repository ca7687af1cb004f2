/*
 * View models of the activity pages: the detail by publicId, the favorites list with its toggle,
 * and the place and record pages that only their factories create.
 */
package com.dorronex.app.feature.activities

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorronex.app.core.network.ActivitiesApi
import com.dorronex.app.core.network.ActivityDetailData
import com.dorronex.app.core.network.ActivityItem
import com.dorronex.app.core.network.ActivityPublicationApi
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds one activity's detail and a not-found flag, filled by `load`. Nothing is fetched until
 * `load` is called.
 */
class ActivityDetailViewModel @Inject constructor(
    private val api: ActivitiesApi,
) : ViewModel() {
    private val _detail = MutableStateFlow<ActivityDetailData?>(null)
    val detail: StateFlow<ActivityDetailData?> = _detail.asStateFlow()
    private val _notFound = MutableStateFlow(false)
    val notFound: StateFlow<Boolean> = _notFound.asStateFlow()

    fun load(publicId: String) {
        viewModelScope.launch {
            // If the call throws, the coroutine returns without touching either flow. Both keep
            // their previous values, so a first failure leaves null detail and false not-found.
            val response = runCatching { api.detail(publicId) }.getOrNull() ?: return@launch
            // Detail is set only on code 0; any other code clears it to null.
            _detail.value = response.data?.takeIf { response.code == 0 }
            // Not-found is raised for a non-zero code or missing data, and lowered again by a
            // later successful load.
            _notFound.value = response.code != 0 || response.data == null
        }
    }
}

class ActivityFavoritesViewModel @Inject constructor(
    private val api: ActivitiesApi,
) : ViewModel() {
    /**
     * `busy` is true while a toggle request runs; `contains` matches by `publicId` alone.
     */
    data class State(val items: List<ActivityItem> = emptyList(), val busy: Boolean = false, val error: String? = null) {
        fun contains(publicId: String) = items.any { it.publicId == publicId }
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        // The favorites list is fetched once when the view model is created.
        viewModelScope.launch { reload() }
    }

    /** Adds the item when it is not a favorite yet, otherwise removes it. */
    fun toggle(item: ActivityItem) {
        if (_state.value.busy) return
        // Whether to add or remove is decided from the list as it stands before the request.
        val remove = _state.value.contains(item.publicId)
        // Raising `busy` makes further toggles return early and disables the favorite button until
        // this one finishes.
        _state.value = _state.value.copy(busy = true, error = null)
        viewModelScope.launch {
            val response = runCatching {
                if (remove) api.removeFavorite(item.publicId) else api.addFavorite(item.publicId)
            }.getOrNull()
            // The list is reloaded before `busy` is cleared, so the heart reflects the server's
            // list by the time the button re-enables.
            if (response?.code == 0) reload()
            // Any non-zero code, or a thrown call (null response), shows the same failure message.
            _state.value = _state.value.copy(busy = false, error = if (response?.code == 0) null else "收藏失败，请稍后重试")
        }
    }

    private suspend fun reload() {
        // Items are replaced only on code 0 with data. A failed reload leaves the old list in
        // place and sets no error.
        runCatching { api.favorites() }.getOrNull()?.takeIf { it.code == 0 }?.data?.let {
            _state.value = _state.value.copy(items = it)
        }
    }
}

/**
 * It has no members beyond the injected api.
 */
class ActivityPlaceDetailViewModel @Inject constructor(
    private val api: ActivityPublicationApi,
) : ViewModel()

class ActivityRecordsViewModel @Inject constructor(
    private val api: ActivityPublicationApi,
) : ViewModel()
