/*
 * The publication form: the search field and its places, the cover picker, then the form items,
 * and a save button.
 */
package com.dorronex.app.feature.activities

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorronex.app.core.designsystem.warmInk2

/**
 * Every field is disabled while `saving` is true, which covers both a cover upload and a publish.
 * `multiline` allows wrapping and shows at least three lines; otherwise the field is kept to one
 * line.
 */
@Composable
internal fun PublicationField(
    value: String,
    label: String,
    onChange: (String) -> Unit,
    saving: Boolean,
    multiline: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        enabled = !saving,
        singleLine = !multiline,
        minLines = if (multiline) 3 else 1,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
fun ActivityPublicationScreen(
    onPublished: (String) -> Unit,
    viewModel: ActivityPublicationViewModel = hiltViewModel(),
) {
    val form by viewModel.form.collectAsStateWithLifecycle()
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The effect is keyed by the id, so `onPublished` runs once per newly published id rather than
    // on every recomposition.
    state.publishedId?.let { id -> androidx.compose.runtime.LaunchedEffect(id) { onPublished(id) } }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        item { SearchItem(state, viewModel::search)(this) }
        // Each search result is its own list item. Tapping one copies that place into the form
        // through `choose`.
        state.places.forEach { place ->
            item { TextButton(onClick = { viewModel.choose(place) }) { Text("${place.name} · ${place.addressText}") } }
        }
        item { Text("地点：" + (form.place?.name ?: "未选择"), color = warmInk2) }
        item {
            val activity = LocalContext.current as Activity
            val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                if (uri != null) viewModel.uploadCover(activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
            }
            // The picker is limited to images. The button is disabled while saving, so a second
            // upload cannot start during an upload or publish.
            TextButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, enabled = !state.saving) {
                CoverButtonLabel(form)(this)
            }
        }
        item { DetailItem(form, viewModel::onForm, state)(this) }
        item { RegistrationTextItem(form, viewModel::onForm, state)(this) }
        item { RegistrationUrlItem(form, viewModel::onForm, state)(this) }
        item { SourceUrlItem(form, viewModel::onForm, state)(this) }
        item { state.error?.let { Text(it, color = warmInk2) } }
        // `save` itself checks for a chosen place and shows an error instead of publishing when
        // none is set.
        item { Button(onClick = viewModel::save, enabled = !state.saving) { Text("发布活动") } }
    }
}
