/*
 * The activity publication form: a place found by search, an optional uploaded poster, description,
 * registration text and link, and source link, saved through ActivityPublicationApi.
 */
package com.dorronex.app.feature.activities

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorronex.app.core.network.ActivitiesApi
import com.dorronex.app.core.network.ActivityPlace
import com.dorronex.app.core.network.ActivityPublicationApi
import com.dorronex.app.core.network.ActivityPublishRequest
import com.dorronex.app.core.network.ErrorMessages
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * `coverUri` holds the address the server returned after an upload, not the local picker uri.
 */
data class ActivityPublicationForm(
    val place: ActivityPlace? = null,
    val coverUri: String? = null,
    val detail: String = "",
    val registrationText: String = "",
    val registrationUrl: String = "",
    val sourceUrl: String = "",
)

/**
 * `saving` is shared by cover upload and publish, so only one of them runs at a time.
 * `publishedId` stays null until a publish succeeds, and the screen navigates on it.
 */
data class ActivityPublicationState(
    val query: String = "",
    val places: List<ActivityPlace> = emptyList(),
    val saving: Boolean = false,
    val error: String? = null,
    val publishedId: String? = null,
)

class ActivityPublicationViewModel @Inject constructor(
    private val api: ActivityPublicationApi,
    private val activitiesApi: ActivitiesApi,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    private val _form = MutableStateFlow(ActivityPublicationForm())
    val form: StateFlow<ActivityPublicationForm> = _form.asStateFlow()
    /**
     * The query is seeded from the saved-state key "query", but no search runs for it, so `places`
     * starts empty.
     */
    private val _state = MutableStateFlow(ActivityPublicationState(query = savedStateHandle.get<String>("query").orEmpty()))
    val state: StateFlow<ActivityPublicationState> = _state.asStateFlow()
    /**
     * Kept so a new search can cancel the previous one. A slower older request then cannot
     * overwrite newer results.
     */
    private var searchJob: Job? = null

    fun onForm(change: (ActivityPublicationForm) -> ActivityPublicationForm) {
        // Form edits are dropped while saving, so the form cannot change under an upload or
        // publish.
        if (!_state.value.saving) _form.update(change)
    }

    fun search(query: String) {
        _state.update { it.copy(query = query) }
        searchJob?.cancel()
        // A blank query clears the results at once and sends no request. The cancel above has
        // already stopped any search in flight.
        if (query.isBlank()) {
            _state.update { it.copy(places = emptyList()) }
            return
        }
        searchJob = viewModelScope.launch {
            // The request uses the trimmed query while the state keeps the raw text. A failed call
            // or missing data leaves an empty list rather than an error.
            val response = runCatching { api.searchPlaces(query.trim()) }.getOrNull()
            _state.update { it.copy(places = response?.data.orEmpty()) }
        }
    }

    fun choose(place: ActivityPlace) = onForm { it.copy(place = place) }

    /** Uploads the picked poster; the form then holds the address the upload returns. */
    fun uploadCover(png: ByteArray) {
        // A second upload or a publish in progress makes this call a no-op.
        if (_state.value.saving) return
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            try {
                val response = api.uploadCover(MultipartBody.Part.createFormData("cover", "cover.png", png.toRequestBody("image/png".toMediaType())))
                // The url is accepted only when the response code is 0 and the returned url is
                // non-blank. Anything else counts as a failure.
                val url = response.data?.coverUrl?.takeIf { response.code == 0 && it.isNotBlank() }
                if (url != null) _form.update { it.copy(coverUri = url) }
                // On failure the form keeps its previous cover, and the error comes from
                // `ErrorMessages` using the server's code and message.
                _state.update { it.copy(saving = false, error = if (url != null) null else ErrorMessages.messageFor(response.code, response.message)) }
            } catch (_: Exception) {
                // Any exception from the call, including a thrown network failure, clears saving
                // and shows the generic network message.
                _state.update { it.copy(saving = false, error = ErrorMessages.NETWORK) }
            }
        }
    }

    fun save() {
        // The form is read before launching, so the request sends this snapshot. `onForm` blocks
        // edits meanwhile anyway.
        val form = _form.value
        if (_state.value.saving) return
        // Without a place only the error is set; `saving` is never raised, so the form stays
        // editable.
        if (form.place == null) {
            _state.update { it.copy(error = "请先搜索并选择活动地点") }
            return
        }
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            try {
                val response = api.publish(
                    ActivityPublishRequest(form.place.placeId, form.coverUri, form.detail, form.registrationText, form.registrationUrl, form.sourceUrl),
                )
                _state.update {
                    // Success requires code 0 and non-null data. Setting `publishedId` is what
                    // triggers the screen's `onPublished`.
                    if (response.code == 0 && response.data != null) it.copy(saving = false, publishedId = response.data.publicId)
                    else it.copy(saving = false, error = ErrorMessages.messageFor(response.code, response.message))
                }
            } catch (_: Exception) {
                _state.update { it.copy(saving = false, error = ErrorMessages.NETWORK) }
            }
        }
    }
}
