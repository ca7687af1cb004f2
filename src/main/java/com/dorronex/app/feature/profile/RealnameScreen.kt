/*
 * Real-name verification: name and ID number, then the face check through RealnameViewModel.
 */
package com.dorronex.app.feature.profile

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorronex.app.core.designsystem.warmInk2

/**
 * Both fields write through the view model's setters. The name is cut to 32 characters and the ID
 * is upper-cased and cut to 18, so the field shows the clamped value.
 */
@Composable
fun RealnameScreen(onBack: () -> Unit, viewModel: RealnameViewModel = hiltViewModel()) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The face SDK's verify needs an Activity. If this composition is hosted elsewhere, the cast
    // throws ClassCastException.
    val activity = LocalContext.current as Activity
    MinePage("实名认证", onBack) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(state.name, viewModel::onName, label = { Text("真实姓名") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(state.idNumber, viewModel::onIdNumber, label = { Text("身份证号") }, modifier = Modifier.fillMaxWidth())
            // Disabled while an attempt runs and after success. A press with a blank name, or an
            // ID that is not exactly 18 characters long, is ignored by verify and shows no
            // message.
            Button(onClick = { viewModel.verify(activity) }, enabled = !state.busy && !state.verified) { Text("开始人脸核验") }
            // Shows the server, SDK or network text from the last attempt. The text is cleared
            // when a new attempt starts.
            state.message?.let { Text(it, color = warmInk2) }
        }
    }
}
