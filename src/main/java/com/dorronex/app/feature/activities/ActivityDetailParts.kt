/*
 * Small parts of the activity detail screen: top-bar pieces, the venue photo, the map destination
 * with its app and web links, the button labels, and the time, fee and distance texts.
 */
package com.dorronex.app.feature.activities

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dorronex.app.core.designsystem.warmAction
import com.dorronex.app.core.designsystem.warmOrangeSoft
import com.dorronex.app.core.network.ActivityDetailData
import com.dorronex.app.core.network.resolveCoverUrl
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

@Composable
internal fun ScreenTitle() = Text("活动详情")

@Composable
internal fun NavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
}

@Composable
internal fun FavoriteAction(
    vm: ActivityFavoritesViewModel,
    detail: ActivityDetailData?,
    publicId: String,
    favorites: ActivityFavoritesViewModel.State,
) {
    val favored = favorites.contains(publicId)
    // The button stays disabled until the detail has loaded and while a favorite request is in
    // flight (`favorites.busy`). The heart reflects the favorites list, matched by `publicId`, not
    // anything in `detail`. The `detail?.let` makes a tap with no detail do nothing.
    IconButton(onClick = { detail?.let { vm.toggle(it.toFavoriteItem()) } }, enabled = detail != null && !favorites.busy) {
        Icon(
            if (favored) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = if (favored) "取消收藏" else "收藏",
            tint = warmAction,
        )
    }
}

@Composable
internal fun ActivityVenuePhoto(coverUrl: String?, modifier: Modifier) {
    val shape = RoundedCornerShape(14.dp)
    // Clip and background share one shape, so the soft orange shows with rounded corners while the
    // image loads and whenever `resolveCoverUrl` gives null. In that null case no image is added
    // at all.
    Box(modifier.clip(shape).background(warmOrangeSoft, shape)) {
        resolveCoverUrl(coverUrl)?.let {
            // `matchParentSize` makes the image take exactly the size the caller's modifier gives
            // the Box, without affecting it. `Crop` fills that area and trims any overflow.
            AsyncImage(model = it, contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** Where the address dialog sends the user: a map app by coordinates, or the web map by text. */
internal class ActivityMapDestination(val address: String, val lat: Double?, val lng: Double?) {
    /**
     * The address is percent-encoded once with `Uri.encode` and reused in all three links. Spaces
     * and reserved characters therefore cannot break the query strings.
     */
    private val query = Uri.encode(address)
    /**
     * With both coordinates this is a route plan to the point, named by the address; otherwise it
     * is a keyword navigation on the address text alone.
     */
    val amapUri: Uri
        get() = if (lat != null && lng != null) Uri.parse("amapuri://route/plan/?dlat=$lat&dlon=$lng&dname=$query&dev=0&t=0")
        else Uri.parse("androidamap://keywordNavi?keyword=$query&style=2")
    /**
     * The coordinate form passes `coord_type=gcj02`, so the lat and lng are handed to the app as
     * that coordinate system. Without coordinates it geocodes the address text.
     */
    val baiduUri: Uri
        get() = if (lat != null && lng != null) Uri.parse("baidumap://map/direction?destination=latlng:$lat,$lng|name:$query&coord_type=gcj02")
        else Uri.parse("baidumap://map/geocoder?address=$query")
    /**
     * Unlike the two app links, `position` is written longitude first. Without coordinates it
     * falls back to a keyword search on the address.
     */
    val webUri: Uri
        get() = if (lat != null && lng != null) Uri.parse("https://uri.amap.com/marker?position=$lng,$lat&name=$query")
        else Uri.parse("https://uri.amap.com/search?keyword=$query")

    companion object {
        /** A blank address gives no destination; coordinates count only as a pair. */
        fun from(addressText: String, lat: Double?, lng: Double?): ActivityMapDestination? {
            val address = addressText.trim()
            // The address is trimmed first, so an address of only spaces also gives null.
            if (address.isEmpty()) return null
            // A half-known position is dropped entirely. For example, lat 31.2 with lng null
            // builds a destination with both null, so every link uses the text form.
            return if (lat != null && lng != null) ActivityMapDestination(address, lat, lng) else ActivityMapDestination(address, null, null)
        }
    }
}

@Composable internal fun PlaceLabel() = Text("查看地点详情")
@Composable internal fun RegistrationLabel() = Text("打开报名链接")
@Composable internal fun CreditLabel() = Text("图片来源")
@Composable internal fun ChatLabel() = Text("咨询活动")
@Composable internal fun CancelLabel() = Text("取消")
@Composable internal fun ChooseMapTitle() = Text("选择地图")
@Composable internal fun AmapLabel() = Text("高德地图")
@Composable internal fun BaiduLabel() = Text("百度地图")
@Composable internal fun WebLabel() = Text("网页地图")

/** Photos served by the backend's library carry their credits beside them. */
internal fun activityPhotoCreditsUrl(coverUrl: String?): String? =
    resolveCoverUrl(coverUrl)?.takeIf { coverUrl?.startsWith("/") == true || coverUrl?.startsWith("covers/") == true }?.let { "$it/credits" }

/** ISO time such as 2027-01-03T09:30:00+08:00 reads "01月03日 09:30"; unreadable text gives null. */
internal fun formatStartAt(startAt: String?): String? =
    startAt?.let { runCatching { OffsetDateTime.parse(it).format(DateTimeFormatter.ofPattern("MM月dd日 HH:mm")) }.getOrNull() }

/**
 * "FREE" always reads 免费, ignoring `feeText`. For "PAID", or any other or null status, a non-blank
 * `feeText` wins. Otherwise "PAID" falls back to 收费 and everything else to 费用待确认.
 */
fun activityFeeLabel(feeStatus: String?, feeText: String?): String = when (feeStatus) {
    "FREE" -> "免费"
    "PAID" -> feeText?.takeIf { it.isNotBlank() } ?: "收费"
    else -> feeText?.takeIf { it.isNotBlank() } ?: "费用待确认"
}

/** 850 reads "850m", 1234 reads "1.2km"; no distance gives null. */
fun formatDistanceMeters(meters: Int?): String? = when {
    // Negative meters are treated like a missing distance.
    meters == null || meters < 0 -> null
    // Anything below 1000 stays in whole meters, so 999 reads "999m" and 1000 reads "1.0km". The
    // km branch formats with the default locale and one decimal, so 1999 reads "2.0km".
    meters < 1000 -> "${meters}m"
    else -> "%.1fkm".format(meters / 1000.0)
}
