/*
 * Shows the user's location as a small tappable chip and, when tapped, a dialog that explains the
 * current HomeLocationState and offers one action suited to it. Depending on the state, that
 * action requests location permissions, opens this app's details settings, opens the system
 * location settings or calls onRefresh. Both result launchers call onRefresh once their screen
 * returns, so the state is checked again after any permission prompt or settings visit. The
 * dialog's visibility and the record of an earlier permission request are kept with
 * rememberSaveable, so they survive configuration changes.
 */
package com.dorronex.app.feature.home

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import com.dorronex.app.core.designsystem.warmAction
import com.dorronex.app.core.designsystem.warmInk2
import com.dorronex.app.core.location.LocationFailure

/**
 * Coarse and fine location are requested together; the dialog text notes that approximate location
 * is enough to identify the city.
 */
private val locationPermissions = arrayOf(
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION,
)

@Composable
fun HomeLocationChip(
    state: HomeLocationState,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Walk the ContextWrapper chain to find the hosting Activity, if any.
    val activity = generateSequence<Context>(context) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<Activity>()
        .firstOrNull()
    // Records whether the permission prompt has been launched at least once; the permission branch
    // below needs this to tell a first request from a permanent denial.
    var askedForPermission by rememberSaveable { mutableStateOf(false) }
    var showDetails by rememberSaveable { mutableStateOf(false) }
    // The grant map is ignored; onRefresh runs whether the user granted or denied, and the caller
    // works out the new state.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { onRefresh() }
    // The settings screen's result is also ignored; coming back from either settings screen
    // triggers a refresh.
    val settingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { onRefresh() }
    // heightIn comes after clickable, so the tappable area is at least 48dp tall even though the
    // icon and text are small.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(
                onClickLabel = "查看当前位置",
                onClick = { showDetails = true },
            )
            .heightIn(min = 48.dp)
            .padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Icon(
            imageVector = Icons.Outlined.LocationOn,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = warmAction,
        )
        Text(
            text = state.label,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = warmInk2,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
    if (showDetails) {
        // Null unless the state is Failed; both confirmText and the click handler use it to pick
        // out the SYSTEM_DISABLED case.
        val failure = (state as? HomeLocationState.Failed)?.reason
        val message = when (state) {
            HomeLocationState.NeedPermission -> "请允许有伴在使用时访问位置。大致位置也可用于识别城市。"
            HomeLocationState.Loading -> "正在获取当前位置…"
            HomeLocationState.Idle -> "可刷新定位以获取当前位置。"
            is HomeLocationState.Located -> state.label
            is HomeLocationState.Failed -> when (state.reason) {
                LocationFailure.SYSTEM_DISABLED -> "请在系统设置中开启定位服务。"
                LocationFailure.OFFLINE -> "请连接 Wi‑Fi 或移动网络后重试。"
                LocationFailure.SERVICE_UNAVAILABLE -> "定位服务暂时无法连接，请稍后重试。"
                LocationFailure.KEY_AUTH -> "高德定位授权异常，请更新应用或联系客服。"
                LocationFailure.TIMEOUT -> "定位响应超时，请稍后重试。"
                LocationFailure.NO_CITY -> "已尝试识别所在城市，请稍后重试。"
                LocationFailure.UNAVAILABLE -> "暂时获取不到位置，请稍后重试。"
            }
        }
        // Branch order matters, e.g. Failed(SYSTEM_DISABLED) gives "打开设置", Failed(TIMEOUT) and
        // Idle both fall through to "重试", and NeedPermission gives "授权定位".
        val confirmText = when {
            state == HomeLocationState.NeedPermission -> "授权定位"
            failure == LocationFailure.SYSTEM_DISABLED -> "打开设置"
            state is HomeLocationState.Located -> "重新定位"
            else -> "重试"
        }
        // While Loading, the confirm button is left out, so only cancel is offered and no second
        // request can start.
        AlertDialog(
            onDismissRequest = { showDetails = false },
            confirmButton = {
                if (state != HomeLocationState.Loading) {
                    TextButton(
                        onClick = {
                            showDetails = false
                            if (state == HomeLocationState.NeedPermission) {
                                // False when no Activity is found in the context chain, which
                                // makes a repeat tap go to settings.
                                val canShowRationale = activity?.let { activity ->
                                    locationPermissions.any {
                                        ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
                                    }
                                } ?: false
                                // Before the first request the rationale check is also false, so
                                // the asked flag is needed. For example, on the first tap asked is
                                // false and the prompt opens; if the user then denies permanently,
                                // the next tap finds asked true and rationale false and opens app
                                // settings.
                                if (askedForPermission && !canShowRationale) {
                                    settingsLauncher.launch(
                                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                            // A package URI with this app's package name makes the
                                            // details screen open for this app.
                                            data = Uri.fromParts("package", context.packageName, null)
                                        },
                                    )
                                } else {
                                    askedForPermission = true
                                    permissionLauncher.launch(locationPermissions)
                                }
                            } else if (failure == LocationFailure.SYSTEM_DISABLED) {
                                // Location is off system-wide, so the system location settings
                                // screen is opened instead of retrying.
                                settingsLauncher.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                            } else {
                                // Every other state, including Located, Idle and the remaining
                                // failures, just retries.
                                onRefresh()
                            }
                        },
                    ) { Text(confirmText) }
                }
            },
            dismissButton = {
                TextButton(onClick = { showDetails = false }) { Text("取消") }
            },
            title = { Text("我的位置") },
            text = { Text(message) },
        )
    }
}
