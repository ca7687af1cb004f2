/*
 * Shows friend-request privacy switches driven by the view model's state, in one of three ways.
 * Once settings exist it lists one toggle row per option; while settings are null it shows a
 * spinner, or the error text with a retry button if an error is set. Each row reads its value with
 * opt.value(settings) and sends changes through viewModel.set. refresh is the single reload path,
 * used on resume and by retry.
 */
package com.dorronex.app.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorronex.app.core.designsystem.Spacing
import com.dorronex.app.core.designsystem.DorronexType
import com.dorronex.app.core.designsystem.warmBase
import com.dorronex.app.core.designsystem.warmIndigo
import com.dorronex.app.core.designsystem.warmInk
import com.dorronex.app.core.designsystem.warmInk2
import com.dorronex.app.core.designsystem.warmLine

/**
 * 好友申请隐私页：把好友申请的各项开关（[FriendPrivacyOption]）暴露给用户切换。
 * 每次回到前台时重新拉取设置。
 */
@Composable
fun FriendPrivacyScreen(
    onBack: () -> Unit,
    viewModel: FriendPrivacyViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, so state
    // updates arriving in the background are picked up on return.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // ON_RESUME also fires when the screen first reaches the resumed state, so refresh runs on
    // first display as well as on each return.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refresh() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("好友申请隐私") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = null,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = warmBase,
                    titleContentColor = warmInk,
                ),
            )
        },
        containerColor = warmBase,
    ) { padding ->
        val settings = state.settings
        // Whether settings is null decides the layout. Once settings exist, an error no longer
        // replaces the list; it is shown under the switches instead.
        if (settings != null) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(Spacing.L),
                verticalArrangement = Arrangement.spacedBy(Spacing.S),
            ) {
                Text(
                    text = "允许别人通过以下方式向我发送好友申请",
                    style = DorronexType.caption,
                    color = warmInk2,
                )
                ProfileGroup {
                    // Rows follow the declaration order of the option entries. The index check
                    // puts dividers only between rows, so three options give two dividers.
                    FriendPrivacyOption.entries.forEachIndexed { index, opt ->
                        if (index > 0) HorizontalDivider(color = warmLine)
                        val checked = opt.value(settings)
                        // toggleable makes the whole row the tap target with the switch role.
                        // onValueChange gets the negated current value, so tapping a checked row
                        // calls set(opt, false). The UI shows the new value only after state
                        // changes.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .toggleable(
                                    value = checked,
                                    role = Role.Switch,
                                    enabled = !state.busy,
                                    onValueChange = { viewModel.set(opt, it) },
                                )
                                .padding(horizontal = Spacing.M, vertical = Spacing.S),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(opt.label, style = DorronexType.body, color = warmInk)
                            // With onCheckedChange null the Switch only displays the value. The
                            // Row's toggleable handles the tap, so one touch does not trigger two
                            // changes.
                            Switch(
                                checked = checked,
                                onCheckedChange = null,
                                enabled = !state.busy,
                                colors = SwitchDefaults.colors(checkedTrackColor = warmIndigo),
                            )
                        }
                    }
                }
                // An error that arrives while settings are already loaded appears here as a
                // caption, and the current switches stay visible.
                state.error?.let {
                    Text(it, style = DorronexType.caption, color = warmInk2)
                }
            }
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                val err = state.error
                // With no settings and no error the screen treats itself as loading and shows only
                // the spinner.
                if (err == null) {
                    CircularProgressIndicator(color = warmIndigo)
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(err, style = DorronexType.body, color = warmInk2)
                        // Retry calls the same refresh used on resume.
                        TextButton(onClick = viewModel::refresh) { Text("重试") }
                    }
                }
            }
        }
    }
}
