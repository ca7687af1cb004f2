/*
 * What the home hero shows: recommendations (nearby activities and project opportunities) in
 * channels, broadcast lines, and the location chip's state; the endpoint of the opportunity picks.
 */
package com.dorronex.app.feature.home

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dorronex.app.core.location.LocationFailure
import com.dorronex.app.core.network.ApiResponse
import kotlinx.serialization.Serializable
import retrofit2.http.GET

/**
 * `label` is the channel name shown in the hero's header row.
 */
enum class HomeRecommendationChannel(val label: String) {
    Activities("附近活动"),
    Opportunities("项目机会"),
}

/**
 * `distanceM` is null when no distance is known. Fee status and text stay as raw strings.
 */
data class HomeActivity(
    val publicId: String,
    val title: String,
    val coverUrl: String?,
    val distanceM: Int?,
    val organizer: String,
    val address: String,
    val schedule: String,
    val feeStatus: String?,
    val feeText: String?,
)

object HomeOpportunity {
    @Serializable
    data class Item(
        val id: String,
        val topic: String,
        val organization: String?,
        val sourceName: String,
        val region: String?,
        val title: String,
        val section: String,
        val documentDeadline: String?,
        val responseDeadline: String?,
        val amountText: String?,
        val qualification: String?,
        val summary: String?,
    )

    /**
     * A pick pairs one opportunity item with the `reason` text for choosing it.
     */
    @Serializable
    data class Pick(val item: Item, val reason: String)
}

/** The project opportunities picked for the home hero. */
interface HomeApi {
    @GET("home/opportunities")
    suspend fun opportunities(): ApiResponse<List<HomeOpportunity.Pick>>
}

/**
 * `key` carries a type prefix, so an activity and an opportunity with the same id still get
 * distinct keys. For example, "activity:42" and "opportunity:42".
 */
sealed class HomeRecommendation {
    abstract val key: String
    abstract val channel: HomeRecommendationChannel

    data class Activity(val item: HomeActivity, val personal: Boolean) : HomeRecommendation() {
        override val key get() = "activity:${item.publicId}"
        override val channel get() = HomeRecommendationChannel.Activities
    }

    data class Opportunity(val pick: HomeOpportunity.Pick) : HomeRecommendation() {
        override val key get() = "opportunity:${pick.item.id}"
        override val channel get() = HomeRecommendationChannel.Opportunities
    }
}

data class HomeBroadcastUi(val text: String)

/**
 * The fixed states carry their own label text. `Located` carries the text passed in, and `Failed`
 * keeps its reason behind a fixed label.
 */
sealed class HomeLocationState(open val label: String) {
    data object NeedPermission : HomeLocationState("开启定位")
    data object Loading : HomeLocationState("定位中…")
    data object Idle : HomeLocationState("未定位")
    data class Located(override val label: String) : HomeLocationState(label)
    data class Failed(val reason: LocationFailure) : HomeLocationState("定位失败")
}

/** The hero's header row: the current channel, a preferences link and a link to see more. */
@Composable
internal fun CarouselFlowItems(
    onPreferences: () -> Unit,
    channel: HomeRecommendationChannel,
    onOpenMore: (HomeRecommendationChannel) -> Unit,
    recommendations: List<HomeRecommendation>,
    pagerState: PagerState,
) {
    // The page counter is 1-based. For example, `currentPage` 0 of 5 recommendations appends "
    // 1/5", and an empty list shows the label alone.
    val position = if (recommendations.isEmpty()) "" else " ${pagerState.currentPage + 1}/${recommendations.size}"
    Text(channel.label + position, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    HeroLink("推荐偏好", onClick = onPreferences)
    // "查看更多" passes on the channel currently shown, so the target page opens on that channel.
    HeroLink("查看更多", showArrow = true) { onOpenMore(channel) }
}
