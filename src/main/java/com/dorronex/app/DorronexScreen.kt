/*
 * Routes each back-stack entry to its screen, and the home page that leads to all of them.
 */
package com.dorronex.app

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorronex.app.core.designsystem.DorronexType
import com.dorronex.app.core.designsystem.warmInk
import com.dorronex.app.core.location.LocationFailure
import com.dorronex.app.feature.activities.ActivityDetailScreen
import com.dorronex.app.feature.activities.ActivityPublicationScreen
import com.dorronex.app.feature.activities.formatStartAt
import com.dorronex.app.feature.home.HomeActivity
import com.dorronex.app.feature.home.HomeBroadcast
import com.dorronex.app.feature.home.HomeBroadcastUi
import com.dorronex.app.feature.home.HomeLocationChip
import com.dorronex.app.feature.home.HomeLocationState
import com.dorronex.app.feature.home.HomeRecommendation
import com.dorronex.app.feature.home.HomeRecommendationCarousel
import com.dorronex.app.feature.login.LoginScreen
import com.dorronex.app.feature.order.OrderDetailScreen
import com.dorronex.app.feature.order.OrderListViewModel
import com.dorronex.app.feature.profile.FriendPrivacyScreen
import com.dorronex.app.feature.profile.ListingFavoriteAction
import com.dorronex.app.feature.profile.MineNote
import com.dorronex.app.feature.profile.MineNoteScreen
import com.dorronex.app.feature.profile.MinePage
import com.dorronex.app.feature.profile.RealnameScreen
import kotlinx.coroutines.launch

/**
 * These are the two routes that MainActivity and this file switch on by name. The other routes are
 * bare string literals, and navigate must be given exactly the same strings for them to match.
 */
const val ROUTE_LOGIN = "login"
const val ROUTE_HOME = "home"

/**
 * Shows the screen for the top back-stack entry. Route arguments are cast unchecked: "mine" needs
 * a MineNote under note, "listing" a Long id and "activity" a String publicId. A missing or
 * differently typed argument throws while composing. Order ids travel as String, listing ids as
 * Long.
 */
@Composable
fun DorronexScreen(activity: MainActivity, app: DorronexApp, entry: NavEntry, signedIn: Boolean) {
    // The Boolean from back is dropped, and on the last remaining entry back does nothing.
    val back: () -> Unit = { activity.back() }
    // Reruns whenever signedIn changes, so after logout, when TokenStore.clear sets it false, the
    // stack is reset to login. The route check stops it from resetting the login screen again. A
    // change to signed in does nothing here; LoginScreen's onLoginSuccess moves to home instead.
    LaunchedEffect(signedIn) { if (!signedIn && entry.route != ROUTE_LOGIN) activity.reset(ROUTE_LOGIN) }
    // Composables below that read LocalContext.current get this MainActivity.
    androidx.compose.runtime.CompositionLocalProvider(LocalContext provides activity) {
        // Keying on the entry object discards all remember state when the top entry changes, so
        // going back recomposes the earlier screen from scratch. Its view models survive in that
        // entry's ViewModelStore.
        key(entry) {
            // A route not listed here composes nothing.
            when (entry.route) {
                // reset removes the login entry, so back from home cannot return to it.
                ROUTE_LOGIN -> LoginScreen(onLoginSuccess = { activity.reset(ROUTE_HOME) })
                ROUTE_HOME -> HomeScreen(activity, app)
                "order" -> OrderDetailScreen(onBack = back, onRealname = { activity.navigate("realname") })
                "mine" -> MineNoteScreen(
                    note = entry.args["note"] as MineNote,
                    onBack = back,
                    onOrders = { activity.reset(ROUTE_HOME) },
                    onFeedback = { activity.navigate("mine", mapOf("note" to MineNote.SUPPORT)) },
                    onListing = { activity.navigate("listing", mapOf("id" to it)) },
                    onOrder = { activity.navigate("order", mapOf("id" to it.toString())) },
                    onMarket = { activity.reset(ROUTE_HOME) },
                )
                "listing" -> (entry.args["id"] as Long).let { id -> MinePage("服务 $id", back) { ListingFavoriteAction(id) } }
                "friend-privacy" -> FriendPrivacyScreen(onBack = back)
                "activity" -> ActivityDetailScreen(publicId = entry.args["publicId"] as String, onBack = back)
                "publish" -> ActivityPublicationScreen(onPublished = { id ->
                    activity.back()
                    activity.navigate("activity", mapOf("publicId" to id))
                })
                "realname" -> RealnameScreen(onBack = back)
            }
        }
    }
}

/**
 * The OrderListViewModel comes from the home entry's ViewModelStore through the app factory. The
 * other state below is held by remember, so it is lost whenever this entry is composed anew.
 */
@Composable
private fun HomeScreen(activity: MainActivity, app: DorronexApp, orders: OrderListViewModel = hiltViewModel()) {
    // Used only for logout, and cancelled when HomeScreen leaves composition.
    val scope = rememberCoroutineScope()
    val orderList by orders.orders.collectAsStateWithLifecycle()
    var recommendations by remember { mutableStateOf<List<HomeRecommendation>>(emptyList()) }
    var broadcasts by remember { mutableStateOf<List<HomeBroadcastUi>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Incrementing reload restarts the LaunchedEffect below and cancels a load that is still
    // running.
    var reload by remember { mutableIntStateOf(0) }
    // Read once at first composition; only the chip's refresh reads it again.
    var location by remember { mutableStateOf(locationState(activity)) }
    // Runs on first composition and after each reload++. It asks the order list to refresh, then
    // loads the activities and the picks one after the other, then the broadcasts.
    LaunchedEffect(reload) {
        orders.refresh()
        loading = true
        // runCatching turns a thrown network or parsing error into null, so one failed call does
        // not end the effect.
        val activities = runCatching { app.activitiesApi.list() }.getOrNull()
        val picks = runCatching { app.homeApi.opportunities() }.getOrNull()
        // A call counts as failed if it threw (null?.code is null, which is not 0) or returned a
        // non-zero business code. If activities return code 0 and the picks call throws, failed is
        // true yet the activities still show.
        failed = activities?.code != 0 || picks?.code != 0
        // Activities come first, then opportunities, and missing data gives an empty part. The
        // schedule is scheduleText, else the formatted startAt, else an empty string. personal is
        // set only when sourceType is exactly USER.
        recommendations = activities?.data.orEmpty().map {
            HomeRecommendation.Activity(
                HomeActivity(
                    it.publicId, it.title, it.coverUrl, it.distanceM, it.organizerName.orEmpty(), it.addressText,
                    it.scheduleText ?: formatStartAt(it.startAt).orEmpty(), it.feeStatus, it.feeText,
                ),
                personal = it.sourceType == "USER",
            )
        } + picks?.data.orEmpty().map { HomeRecommendation.Opportunity(it) }
        // A failed broadcast call only yields an empty list and does not affect failed.
        broadcasts = runCatching { app.notificationsApi.list() }.getOrNull()?.data.orEmpty().map { HomeBroadcastUi(it.title) }
        // Cleared only at the end of a finished run. A run cancelled by a newer reload leaves
        // loading to the newer run.
        loading = false
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("有伴", style = DorronexType.navTitle, color = warmInk)
            HomeLocationChip(location, onRefresh = { location = locationState(activity) })
        }
        // Only activity items open a screen, while opportunities, more and preferences do nothing.
        // Refresh bumps reload, which reloads the orders as well.
        HomeRecommendationCarousel(
            recommendations = recommendations,
            isLoading = loading,
            hasError = failed,
            autoplay = true,
            onOpenItem = { if (it is HomeRecommendation.Activity) activity.navigate("activity", mapOf("publicId" to it.item.publicId)) },
            onOpenMore = {},
            onPreferences = {},
            onRefresh = { reload++ },
        )
        HomeBroadcast(broadcasts, loading, onOpenFeedback = { activity.navigate("mine", mapOf("note" to MineNote.SUPPORT)) })
        Text("我的订单", style = DorronexType.cardTitle, color = warmInk)
        // Order ids are passed as String, the form in which the order entry's arguments hold them.
        orderList.forEach { order ->
            TextButton(onClick = { activity.navigate("order", mapOf("id" to order.id.toString())) }) {
                Text("订单 ${order.id} · ${order.title} · ${order.status}")
            }
        }
        // Adds one button per MineNote constant, in declaration order.
        MineNote.entries.forEach { note ->
            TextButton(onClick = { activity.navigate("mine", mapOf("note" to note)) }) { Text(note.title) }
        }
        TextButton(onClick = { activity.navigate("friend-privacy") }) { Text("好友申请隐私") }
        TextButton(onClick = { activity.navigate("publish") }) { Text("发布活动") }
        TextButton(onClick = { activity.navigate("realname") }) { Text("实名认证") }
        // clear ends with signedIn false, which makes DorronexScreen's effect reset the stack to
        // login.
        TextButton(onClick = { scope.launch { app.tokenStore.clear() } }) { Text("退出登录") }
    }
}

/** The chip's state from the permission and the platform's location manager (its last fix). */
private fun locationState(activity: MainActivity): HomeLocationState {
    // Only the coarse permission is checked, and it is never requested here. Without it the chip
    // shows NeedPermission.
    if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        return HomeLocationState.NeedPermission
    }
    val manager = activity.getSystemService(LocationManager::class.java)!!
    if (!manager.isLocationEnabled) return HomeLocationState.Failed(LocationFailure.SYSTEM_DISABLED)
    // getProviders(true) lists enabled providers only. The first one with a cached fix wins and no
    // new fix is requested, so the position may be old. If no provider has a cached fix, the
    // result is UNAVAILABLE.
    val fix = manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
        ?: return HomeLocationState.Failed(LocationFailure.UNAVAILABLE)
    // Formats three decimals in the default locale, so 31.23046, 121.47370 gives "31.230,
    // 121.474", with a comma decimal separator in locales that use one.
    return HomeLocationState.Located("%.3f, %.3f".format(fix.latitude, fix.longitude))
}
