/*
 * Renders the detail screen for a single activity. It reads favorites, the loaded detail and a
 * not-found flag from two view models, starts a load keyed by publicId, and shows the detail body,
 * a not-found message or a spinner. DetailBody stacks cards in a scrolling column above a pinned
 * chat button. The address row opens a dialog where the user can pick an installed map app, and
 * any failed launch falls back to a web map. A mapper turns the detail into a list item for
 * favorites, and small helpers supply the shared card, field and fact layouts.
 */
package com.dorronex.app.feature.activities

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorronex.app.core.designsystem.Spacing
import com.dorronex.app.core.designsystem.DorronexType
import com.dorronex.app.core.designsystem.warmAction
import com.dorronex.app.core.designsystem.warmBase
import com.dorronex.app.core.designsystem.warmCard
import com.dorronex.app.core.designsystem.warmInk
import com.dorronex.app.core.designsystem.warmInk2
import com.dorronex.app.core.designsystem.warmLine
import com.dorronex.app.core.designsystem.warmOrangeSoft
import com.dorronex.app.core.network.ActivityDetailData
import com.dorronex.app.core.network.ActivityItem
import com.dorronex.app.core.network.activityCategoryLabels
import com.dorronex.app.core.network.activitySourceLabels

@Composable
fun ActivityDetailScreen(
    publicId: String,
    onBack: () -> Unit,
    detailViewModel: ActivityDetailViewModel = hiltViewModel(),
    onOpenChat: (publicId: String, activityContext: String) -> Unit = { _, _ -> },
    onOpenPlace: (String) -> Unit = {},
    favoritesViewModel: ActivityFavoritesViewModel = hiltViewModel(),
) {
    // Lifecycle-aware collection stops reading these flows while the screen is below the started
    // state. The favorites value feeds only the top-bar action.
    val favorites by favoritesViewModel.state.collectAsStateWithLifecycle()
    val detail by detailViewModel.detail.collectAsStateWithLifecycle()
    val notFound by detailViewModel.notFound.collectAsStateWithLifecycle()
    // Keyed on publicId, so load runs once when the screen enters composition and again only if
    // the id changes. Plain recomposition never reloads.
    LaunchedEffect(publicId) { detailViewModel.load(publicId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ScreenTitle() },
                navigationIcon = { NavigationIcon(onBack) },
                actions = { FavoriteAction(favoritesViewModel, detail, publicId, favorites) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = warmBase,
                    titleContentColor = warmInk,
                ),
            )
        },
        containerColor = warmBase,
    ) { padding ->
        val current = detail
        // Loaded data takes priority over the not-found flag. The spinner shows only while detail
        // is null and notFound is false.
        if (current != null) {
            DetailBody(current, Modifier.padding(padding), onOpenChat, onOpenPlace)
        } else if (notFound) {
            Column(
                Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { Text("活动不存在或未上架", color = warmInk2) }
        } else {
            Column(
                Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { CircularProgressIndicator() }
        }
    }
}

/**
 * Copies only the fields that ActivityItem takes, so the favorites list can store an activity
 * opened from this screen. Detail-only values such as lat, lng, summary, detail and registration
 * data are not passed.
 */
internal fun ActivityDetailData.toFavoriteItem(): ActivityItem =
    ActivityItem(
        publicId = publicId,
        title = title,
        category = category,
        coverUrl = coverUrl,
        addressText = addressText,
        startAt = startAt,
        scheduleText = scheduleText,
        categoryLabel = categoryLabel,
        feeStatus = feeStatus,
        feeText = feeText,
        sourceType = sourceType,
    )

@Composable
fun DetailBody(
    data: ActivityDetailData,
    modifier: Modifier = Modifier,
    onOpenChat: (publicId: String, activityContext: String) -> Unit,
    onOpenPlace: (String) -> Unit = {},
) {
    // Read here in composable scope because the click lambdas below are not composable and cannot
    // read composition locals themselves.
    val uriHandler = LocalUriHandler.current
    // Prefer the full detail text, fall back to the summary; blank values count as missing.
    val detailText = data.detail?.takeIf { it.isNotBlank() }
        ?: data.summary?.takeIf { it.isNotBlank() }
    // The weighted scroll column takes the height left over after the chat Surface, which keeps
    // the chat button fixed at the bottom instead of scrolling away.
    Column(modifier.fillMaxSize()) {
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.l, vertical = Spacing.s),
            verticalArrangement = Arrangement.spacedBy(Spacing.m),
        ) {
            // Fixed at 176dp so the cards below do not shift while the cover image loads.
            ActivityVenuePhoto(
                coverUrl = data.coverUrl,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(176.dp),
            )

            // detailText is passed in so the heading can skip a summary that the intro card
            // already shows.
            ActivityDetailHeading(data, detailText)
            ActivityDetailSummary(data)

            ActivityDetailCard {
                val mapDestination = ActivityMapDestination.from(
                    addressText = data.addressText,
                    lat = data.lat,
                    lng = data.lng,
                )
                // A null destination means no address or coordinates could be used, so a plain row
                // with a dash placeholder replaces the tappable map row.
                if (mapDestination != null) {
                    ActivityMapAddress(mapDestination)
                } else {
                    DetailField("地址", "—")
                }
                // Copied to a local so the non-null check also holds inside the click lambda.
                val placeId = data.placeId
                if (placeId != null) {
                    TextButton(onClick = { onOpenPlace(placeId) }) { PlaceLabel() }
                }
            }

            // When both detail and summary are null or blank, the whole intro card is left out.
            if (detailText != null) {
                ActivityDetailCard {
                    Text("活动介绍", color = warmInk, style = DorronexType.cardTitle)
                    Text(detailText, color = warmInk2, style = DorronexType.body)
                }
            }

            ActivityDetailCard {
                // Blank registration text gets no row.
                data.registrationText?.takeIf { it.isNotBlank() }?.let {
                    DetailField("参加方式", it)
                }
                data.registrationUrl
                    ?.takeIf { it.startsWith("https://", ignoreCase = true) }
                    ?.let { url ->
                        TextButton(onClick = { runCatching { uriHandler.openUri(url) } }) { RegistrationLabel() }
                    }
                // This row appears whenever the organizer name is non-null.
                data.organizerName?.let { DetailField("主办方", it) }
                DetailField("来源", sourceLabel(data))
                // The whole caption is clickable. Because padding comes after clickable in the
                // modifier chain, the vertical padding is part of the tap area.
                data.sourceUrl?.let { url ->
                    Text(
                        text = "原文来源：$url",
                        color = warmAction,
                        style = DorronexType.caption,
                        modifier = Modifier
                            .clickable(role = Role.Button) { runCatching { uriHandler.openUri(url) } }
                            .padding(vertical = Spacing.s),
                    )
                }
                (data.coverCreditUrl ?: activityPhotoCreditsUrl(data.coverUrl))?.let { url ->
                    TextButton(onClick = { runCatching { uriHandler.openUri(url) } }) { CreditLabel() }
                }
            }
        }
        // Sits outside the scrolling column. It passes the activity's publicId and its title as
        // the chat context.
        Surface(color = warmCard, shadowElevation = 2.dp) {
            Button(
                onClick = { onOpenChat(data.publicId, data.title) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = Spacing.l,
                        vertical = Spacing.s,
                    )
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = warmAction,
                    contentColor = warmCard,
                ),
            ) { ChatLabel() }
        }
    }
}

@Composable
private fun ActivityDetailHeading(data: ActivityDetailData, detailText: String?) {
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // Fallback order is the server label, then a lookup by category, then the generic text.
        // For example, a null label with a category missing from the table shows the generic text.
        Text(
            text = data.categoryLabel ?: activityCategoryLabels[data.category] ?: "其他",
            color = warmAction,
            style = DorronexType.caption,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .background(warmOrangeSoft, RoundedCornerShape(6.dp))
                .padding(horizontal = Spacing.s, vertical = Spacing.xs),
        )
        Text(
            text = data.title,
            color = warmInk,
            fontSize = 23.sp,
            fontWeight = FontWeight.Bold,
        )
        // If detail is blank, detailText equals the summary, so the summary is skipped here and
        // the intro card shows it. If a separate non-blank detail exists, the summary is shown
        // here, clipped to three lines.
        data.summary
            ?.takeIf { it.isNotBlank() && it != detailText }
            ?.let { summary ->
                Text(
                    text = summary,
                    color = warmInk2,
                    style = DorronexType.body,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        // Each tag gets a leading # and the tags are joined by spaces, so ["a", "b"] becomes "#a
        // #b".
        if (data.interestTags.isNotEmpty()) {
            Text(
                text = data.interestTags.joinToString(" ") { "#$it" },
                color = warmInk2,
                style = DorronexType.caption,
            )
        }
    }
}

@Composable
private fun ActivityDetailSummary(data: ActivityDetailData) {
    // Time text falls back in order: a non-blank schedule text, then the formatted start time,
    // then the ongoing label.
    val time = data.scheduleText?.takeIf { it.isNotBlank() }
        ?: formatStartAt(data.startAt)
        ?: "长期进行"
    val cost = activityFeeLabel(data.feeStatus, data.feeText)
    // The address is trimmed, so an address made only of whitespace shows the pending placeholder.
    val place = data.addressText.trim().ifBlank { "地址待确认" }
    ActivityDetailCard {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // At 520dp or more, the three facts share one row with weights 1, 0.72 and 1.28. Out
            // of a total of 3, place gets about 43% of the width and cost 24%. Below 520dp, time
            // takes its own line and cost and place split a row 1 to 1.4, so place gets about 58%.
            val wide = maxWidth >= 520.dp
            if (wide) {
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.m)) {
                    ActivitySummaryFact("时间", time, Modifier.weight(1f), maxLines = 2)
                    ActivitySummaryFact("费用", cost, Modifier.weight(0.72f), maxLines = 2)
                    ActivitySummaryFact("地点", place, Modifier.weight(1.28f), maxLines = 3)
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.m)) {
                    ActivitySummaryFact("时间", time, Modifier, maxLines = 2)
                    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.m)) {
                        ActivitySummaryFact("费用", cost, Modifier.weight(1f), maxLines = 2)
                        ActivitySummaryFact("地点", place, Modifier.weight(1.4f), maxLines = 3)
                    }
                }
            }
        }
    }
}

/**
 * Shows a caption label over a bold value. The value is cut with an ellipsis after maxLines lines,
 * and the default leaves it unlimited.
 */
@Composable
internal fun ActivitySummaryFact(
    label: String,
    value: String,
    modifier: Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = warmInk2, style = DorronexType.caption)
        Text(
            value,
            color = warmInk,
            style = DorronexType.body,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
        )
    }
}

/**
 * All cards share one 14dp shape for the background and the 1dp border. Content runs in
 * ColumnScope, so callers can use column modifiers such as weight.
 */
@Composable
private fun ActivityDetailCard(content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .background(warmCard, shape)
            .border(1.dp, warmLine, shape)
            .padding(Spacing.m),
        verticalArrangement = Arrangement.spacedBy(Spacing.s),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
private fun ActivityMapAddress(destination: ActivityMapDestination) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Saveable, so an open chooser dialog survives configuration changes.
    var choosingMap by rememberSaveable { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = "选择地图", role = Role.Button) {
                choosingMap = true
            }
            .heightIn(min = 48.dp)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("地址", color = warmInk2, style = DorronexType.caption)
        Text(
            text = destination.address,
            color = warmInk,
            style = DorronexType.body,
            modifier = Modifier.weight(1f),
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // No content description is needed because the text next to the icon already says what
            // it does.
            Icon(
                Icons.Outlined.LocationOn,
                contentDescription = null,
                modifier = Modifier.width(18.dp),
                tint = warmAction,
            )
            Text(
                "导航",
                color = warmAction,
                style = DorronexType.caption,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    // The intents are rebuilt on each recomposition while the dialog is open. setPackage ties each
    // one to a single app, so resolveActivity returns null unless that app can handle it, and the
    // matching option is hidden.
    if (choosingMap) {
        val amapIntent = Intent(Intent.ACTION_VIEW, destination.amapUri).apply {
            setPackage("com.autonavi.minimap")
        }
        val baiduIntent = Intent(Intent.ACTION_VIEW, destination.baiduUri).apply {
            setPackage("com.baidu.BaiduMap")
        }
        AlertDialog(
            onDismissRequest = { choosingMap = false },
            confirmButton = { TextButton(onClick = { choosingMap = false }) { CancelLabel() } },
            title = { ChooseMapTitle() },
            text = {
                Column {
                    if (amapIntent.resolveActivity(context.packageManager) != null) {
                        TextButton(onClick = {
                            openMap(context, { choosingMap = false }, uriHandler, destination, amapIntent)
                        }) { AmapLabel() }
                    }
                    if (baiduIntent.resolveActivity(context.packageManager) != null) {
                        TextButton(onClick = {
                            openMap(context, { choosingMap = false }, uriHandler, destination, baiduIntent)
                        }) { BaiduLabel() }
                    }
                    // The web option is always offered, so the dialog has at least one way to
                    // navigate even when neither app is available.
                    TextButton(onClick = {
                        choosingMap = false
                        openWebMap(uriHandler, destination, context)
                    }) { WebLabel() }
                }
            },
        )
    }
}

/**
 * The platform UriHandler throws IllegalArgumentException when no app can open the URI. That case
 * shows a short toast instead of crashing.
 */
private fun openWebMap(uriHandler: UriHandler, destination: ActivityMapDestination, context: Context) {
    try {
        uriHandler.openUri(destination.webUri.toString())
    } catch (_: IllegalArgumentException) {
        Toast.makeText(context, "无法打开地图", Toast.LENGTH_SHORT).show()
    }
}

/**
 * The dialog is dismissed first, so it closes even if the launch fails. If the pinned app cannot
 * be started, because the activity is not found or a SecurityException is thrown, the web map
 * opens instead.
 */
private fun openMap(
    context: Context,
    dismiss: () -> Unit,
    uriHandler: UriHandler,
    destination: ActivityMapDestination,
    intent: Intent,
) {
    dismiss()
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        openWebMap(uriHandler, destination, context)
    } catch (_: SecurityException) {
        openWebMap(uriHandler, destination, context)
    }
}

/**
 * The weighted value takes the width the label leaves, so long text wraps under itself instead of
 * pushing the label away.
 */
@Composable
internal fun DetailField(label: String, value: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.s),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = warmInk2, style = DorronexType.caption)
        Text(
            text = value,
            color = warmInk,
            style = DorronexType.body,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Uses the mapped label for a known source type, then the raw type if it is non-blank, then the
 * unknown text. For example, an unmapped "x" shows "x", while null or "  " shows the unknown text.
 */
private fun sourceLabel(data: ActivityDetailData): String =
    activitySourceLabels[data.sourceType] ?: data.sourceType?.takeIf { it.isNotBlank() } ?: "未知来源"
