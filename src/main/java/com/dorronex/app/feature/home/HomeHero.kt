/*
 * Renders the home screen hero: a paged carousel of activity and opportunity recommendations over
 * a cropped background and gradient scrim, and a one-line broadcast strip that rotates on a timer.
 * HomeRecommendationCarousel owns the pager state. It takes the background from the settled page
 * and the header channel from the current page, and passes each page to HomeActivityPage or
 * HomeOpportunityPage, both of which end with HeroFacts. Autoplay is a LaunchedEffect keyed on the
 * settled page, drag, press and dot-tap state, so each change cancels the pending wait and starts
 * a fresh interval. HomeBroadcast keeps its own index, which resets whenever its list changes.
 */
package com.dorronex.app.feature.home

import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.dorronex.app.R
import com.dorronex.app.core.designsystem.SkeletonBlock
import com.dorronex.app.core.designsystem.warmAction
import com.dorronex.app.core.designsystem.warmInk2
import com.dorronex.app.core.designsystem.warmOrangeSoft
import com.dorronex.app.core.network.resolveCoverUrl
import com.dorronex.app.feature.activities.formatDistanceMeters
import com.dorronex.app.feature.activities.activityFeeLabel
import com.dorronex.app.feature.industry.projectDeadline
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Milliseconds the autoplay effect waits before advancing; every restart of the effect waits the
 * full interval again.
 */
private const val HOME_CAROUSEL_INTERVAL = 5_000L
private val HeroShape = RoundedCornerShape(18.dp)
/**
 * Three colour stops at 0, 0.55 and the full width, drawn over the background image and under the
 * text column.
 */
private val HeroScrim = Brush.horizontalGradient(
    0.00f to Color(0xEF0C302B),
    0.55f to Color(0xCC0D302A),
    1.00f to Color(0xB6102D27),
)
/**
 * Secondary text colour for labels on the dark hero; being internal, other code in the module can
 * reuse it.
 */
internal val OpportunityLight = Color(0xFFE6F1DE)

/**
 * Shows the recommendations in a pager, or a loading, error or empty message when the list is
 * empty. onOpenItem fires when a page is tapped, and onRefresh is reachable only from the error
 * state. Autoplay runs only when the autoplay parameter is true and the screen also allows it.
 */
@Composable
fun HomeRecommendationCarousel(
    recommendations: List<HomeRecommendation>,
    isLoading: Boolean,
    hasError: Boolean,
    autoplay: Boolean,
    onOpenItem: (HomeRecommendation) -> Unit,
    onOpenMore: (HomeRecommendationChannel) -> Unit,
    onPreferences: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The page-count lambda reads the current list, so the pager follows changes in list size.
    val pagerState = rememberPagerState { recommendations.size }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Collected as state so that canAutoplay is recomputed on each lifecycle transition.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // True only while RESUMED and when the system animator duration scale is above 0; with
    // animations switched off (scale 0) the carousel never advances itself. The setting is read
    // again only when the context or lifecycle state changes.
    val canAutoplay = remember(context, lifecycleState) {
        lifecycleState == Lifecycle.State.RESUMED && Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) > 0f
    }
    // True while the user is swiping the pager; it is an effect key, so starting and ending a drag
    // both restart the timer.
    val isDragged by pagerState.interactionSource.collectIsDraggedAsState()
    // Set by the pointerInput block below; it is held in state so that pressing and releasing
    // restart the autoplay effect.
    val isPressed = remember { mutableStateOf(false) }
    // Incremented on every dot tap; as an effect key it restarts the timer, even when the tapped
    // dot is the current page, so a manual pick gets a full interval.
    val interactionRevision = remember { mutableIntStateOf(0) }
    // Only the keys drive autoplay, so a new list whose items have the same keys in the same order
    // does not restart the timer.
    val items = remember(recommendations) { recommendations.map { it.key } }

    // Any key change cancels the running delay and starts over. Example with three items settled
    // on page 0: after 5 s it animates to 1, settledPage changes and restarts the effect, 5 s
    // later it animates to 2, and from page 2 (lastIndex) it jumps to 0.
    LaunchedEffect(
        autoplay,
        canAutoplay,
        items,
        pagerState.settledPage,
        isDragged,
        isPressed.value,
        interactionRevision.intValue,
    ) {
        // Nothing is scheduled with autoplay off or disallowed, with fewer than two items, or
        // while a finger is down or dragging; lifting the finger flips a key and the effect runs
        // again.
        if (!autoplay || !canAutoplay || items.size < 2 || isDragged || isPressed.value) return@LaunchedEffect
        delay(HOME_CAROUSEL_INTERVAL)
        // Checked again after the wait: if a scroll is still running, this turn ends without
        // moving the pager.
        if (pagerState.isScrollInProgress) return@LaunchedEffect
        // The wrap uses scrollToPage, so it jumps straight to the first page instead of animating
        // back across every page; >= also covers a settled page past the end after the list
        // shrinks.
        if (pagerState.settledPage >= items.lastIndex) pagerState.scrollToPage(0)
        else pagerState.animateScrollToPage(pagerState.settledPage + 1)
    }

    // currentPage changes once a swipe passes the page midpoint, so the channel can switch during
    // a drag. The fallback to the last item covers a currentPage that is out of range after the
    // list shrinks; the value is null only for an empty list.
    val currentRecommendation = recommendations.getOrNull(pagerState.currentPage) ?: recommendations.lastOrNull()
    // The background follows settledPage, so the image changes only after a swipe finishes, not
    // partway through.
    val settledRecommendation = recommendations.getOrNull(pagerState.settledPage)
        ?: currentRecommendation
    // With no recommendations the header falls back to the Activities channel.
    val channel = currentRecommendation?.channel ?: HomeRecommendationChannel.Activities

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(HeroShape)
            .background(Color(0xFF163C36))
            .pointerInput(Unit) {
                // Autoplay pauses while a finger is held on the carousel.
                awaitEachGesture {
                    // requireUnconsumed = false lets the press register even when the pager or a
                    // page's clickable consumes the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    isPressed.value = true
                    // Returns on release or when the gesture is consumed, for example once a drag
                    // takes over; from then on isDragged keeps autoplay paused.
                    waitForUpOrCancellation()
                    isPressed.value = false
                }
            },
    ) {
        // An activity shows its cover when resolveCoverUrl yields a URL. An opportunity gets the
        // bundled drawable only when its topic is "SOLAR". Every other case leaves the plain
        // background colour.
        when (val recommendation = settledRecommendation) {
            is HomeRecommendation.Activity -> {
                resolveCoverUrl(recommendation.item.coverUrl)?.let {
                    AsyncImage(
                        model = it,
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            is HomeRecommendation.Opportunity -> {
                if (recommendation.pick.item.topic == "SOLAR") {
                    Image(
                        painter = painterResource(R.drawable.industry_rooftop_solar),
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            null -> Unit
        }
        // Drawn after the image so the scrim sits between the picture and the text.
        Box(Modifier.matchParentSize().background(HeroScrim))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 156.dp)
                .padding(horizontal = 14.dp, vertical = 4.dp),
        ) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                CarouselFlowItems(onPreferences, channel, onOpenMore, recommendations, pagerState)
            }

            if (recommendations.isNotEmpty()) {
                // beyondViewportPageCount = lastIndex keeps every page composed. Swiping is
                // disabled for a single item. Keying pages by recommendation key keeps each page's
                // state with its item when the list is reordered.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxWidth().testTag("home-opportunity-pager"),
                    beyondViewportPageCount = recommendations.lastIndex,
                    verticalAlignment = Alignment.Top,
                    userScrollEnabled = recommendations.size > 1,
                    key = { recommendations[it].key },
                ) { page ->
                    when (val recommendation = recommendations[page]) {
                        is HomeRecommendation.Activity ->
                            HomeActivityPage(
                                activity = recommendation,
                                onClick = { onOpenItem(recommendation) },
                            )
                        is HomeRecommendation.Opportunity ->
                            HomeOpportunityPage(recommendation.pick) { onOpenItem(recommendation) }
                    }
                }
                // The dot row appears only when there is more than one recommendation.
                if (recommendations.size > 1) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .widthIn(max = (recommendations.size * 40).dp)
                            .selectableGroup(),
                    ) {
                        recommendations.indices.forEach { index ->
                            val selected = index == pagerState.currentPage.coerceAtMost(recommendations.lastIndex)
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(34.dp)
                                    .clip(CircleShape)
                                    .semantics { contentDescription = "第 ${index + 1} 条推荐" }
                                    .selectable(
                                        selected = selected,
                                        role = Role.Tab,
                                        onClick = {
                                            interactionRevision.intValue += 1
                                            scope.launch { pagerState.animateScrollToPage(index) }
                                        },
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The selected dot widens into an 18dp pill at full opacity; the
                                // others are 6dp circles at half alpha.
                                Box(
                                    Modifier
                                        .size(width = if (selected) 18.dp else 6.dp, height = 6.dp)
                                        .background(
                                            Color.White.copy(alpha = if (selected) 1f else 0.5f),
                                            CircleShape,
                                        ),
                                )
                            }
                        }
                    }
                }
            } else {
                // For an empty list, loading takes priority over error and error over the empty
                // message; only the error state offers a reload link.
                if (isLoading) {
                    Text(
                        "正在加载推荐…",
                        color = OpportunityLight,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(vertical = 14.dp),
                    )
                } else if (hasError) {
                    Text("暂时无法加载推荐", color = OpportunityLight, fontSize = 14.sp)
                    HeroLink("重新加载", onClick = onRefresh)
                } else {
                    Text(
                        "暂时没有可推荐的活动或项目",
                        color = OpportunityLight,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(vertical = 14.dp),
                    )
                }
            }
        }
    }
}

/**
 * Text page for an opportunity pick: a context line, the title, a facts line and the
 * recommendation reason.
 */
@Composable
private fun HomeOpportunityPage(pick: HomeOpportunity.Pick, onClick: () -> Unit) {
    val item = pick.item
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(7.dp))
            .clickable(onClickLabel = "查看详情", role = Role.Button, onClick = onClick)
            .padding(bottom = 9.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Falls back to sourceName when organization is null or blank.
        val organization = item.organization?.takeIf { it.isNotBlank() } ?: item.sourceName
        // The fixed label, organization and region, with nulls and blanks removed and the rest
        // joined with " · ".
        val context = listOfNotNull("项目合作", organization, item.region)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        if (context.isNotEmpty()) {
            Text(
                context,
                color = OpportunityLight,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            item.title,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 25.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        // PROJECT items show deadline and amount facts; any other section shows the qualification,
        // or failing that the summary.
        val facts = if (item.section == "PROJECT") {
            // A non-blank document deadline is used first; the same flag chooses the label prefix
            // and is passed to projectDeadline.
            val deadlineUsesDocument = !item.documentDeadline.isNullOrBlank()
            val deadline = projectDeadline(
                if (deadlineUsesDocument) item.documentDeadline else item.responseDeadline,
                deadlineUsesDocument,
            )
            listOfNotNull(
                deadline?.let { value ->
                    buildString {
                        append(if (deadlineUsesDocument) "领标截止 " else "投标截止 ")
                        // The date and time are joined with a space after null parts are dropped;
                        // if projectDeadline returns null, the deadline fact is left out.
                        append(listOfNotNull(value.date(false), value.time).joinToString(" "))
                    }
                },
                item.amountText?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
        } else {
            // If qualification is blank and summary is null, the result is empty and HeroFacts
            // draws nothing.
            item.qualification?.takeIf { it.isNotBlank() } ?: item.summary.orEmpty()
        }
        HeroFacts(facts)
        // The reason line is shown for every pick, unlike the facts line.
        Text(
            "推荐理由 · ${pick.reason}",
            color = OpportunityLight,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}

/**
 * Text page for an activity: a context line, the title and a facts line, with no reason line.
 */
@Composable
private fun HomeActivityPage(activity: HomeRecommendation.Activity, onClick: () -> Unit) {
    val item = activity.item
    // Used inside listOfNotNull below, so a null distance is simply left out of the context line.
    val distance = formatDistanceMeters(item.distanceM)
    // Personal posts show the organizer and nearby activities show the address; blanks become null
    // through takeIf and are dropped. For example, personal with a blank organizer and no distance
    // gives just the label.
    val context = listOfNotNull(
        if (activity.personal) "个人发布" else "附近活动",
        if (activity.personal) item.organizer.takeIf { it.isNotBlank() }
        else item.address.takeIf { it.isNotBlank() },
        distance,
    )
        .joinToString(" · ")
    // The schedule and fee label with blanks removed; if both are blank the string is empty and no
    // facts row is drawn.
    val facts = listOf(item.schedule, activityFeeLabel(item.feeStatus, item.feeText))
        .filter { it.isNotBlank() }
        .joinToString(" · ")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(7.dp))
            .clickable(onClickLabel = "查看活动详情", role = Role.Button, onClick = onClick)
            .padding(bottom = 9.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(
            context,
            color = OpportunityLight,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            item.title,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 25.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        HeroFacts(facts)
    }
}

@Composable
private fun HeroFacts(value: String) {
    // A blank value draws nothing, divider included, so callers can pass an empty string.
    if (value.isBlank()) return
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 3.dp),
        color = Color.White.copy(alpha = 0.25f),
    )
    Text(
        value,
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 18.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Text link with a 44dp minimum touch height; with the arrow shown the end padding is 0, so the
 * icon sits at the edge.
 */
@Composable
internal fun HeroLink(text: String, showArrow: Boolean = false, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(start = 6.dp, end = if (showArrow) 0.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 17.sp,
        )
        if (showArrow) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.White,
            )
        }
    }
}

/**
 * One-line strip that cycles through broadcast texts; tapping anywhere on it calls onOpenFeedback.
 */
@Composable
fun HomeBroadcast(
    broadcasts: List<HomeBroadcastUi>,
    isLoading: Boolean,
    onOpenFeedback: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list shows a skeleton bar while loading and nothing otherwise; the early return
    // keeps the indexing below from running on an empty list.
    if (broadcasts.isEmpty()) {
        if (isLoading) {
            SkeletonBlock(modifier.fillMaxWidth().height(28.dp), shape = RoundedCornerShape(12.dp))
        }
        return
    }
    // Remembered per list, so a new list restarts at index 0 and the modulo below always uses the
    // same list's size.
    val index = remember(broadcasts) { mutableIntStateOf(0) }
    // Cancelled and restarted whenever the list changes or the strip leaves composition; a single
    // item never rotates.
    LaunchedEffect(broadcasts) {
        if (broadcasts.size <= 1) return@LaunchedEffect
        while (true) {
            delay(4_200)
            // The index wraps with modulo; with three items it goes 0, 1, 2, 0 every 4.2 s.
            index.intValue = (index.intValue + 1) % broadcasts.size
        }
    }
    // The whole row is one button, so the dot, text and arrow share a single touch target.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(warmOrangeSoft)
            .clickable(role = Role.Button, onClick = onOpenFeedback)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(5.dp).background(warmAction, CircleShape))
        Text(
            broadcasts[index.intValue].text,
            modifier = Modifier.weight(1f),
            color = warmInk2,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Icon(
            Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = warmAction,
        )
    }
}
