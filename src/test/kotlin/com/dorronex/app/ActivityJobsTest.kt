/*
 * Drives the signed-in home and activity screens through Phone. It checks the home card's distance
 * and deadlines, opens an activity, and toggles its favorite, reading the server's favorites list
 * after each tap. It also hands off to a web map, opens the not-found page for an unknown id, runs
 * the location chip's permission flow and publishes a new activity. Assertions combine on-screen
 * text, matched by substring, with state read back through the app's own API client.
 */
package com.dorronex.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.dorronex.app.core.network.ActivitiesApi
import com.dorronex.phone.Phone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityJobsTest {
    /**
     * Reads the signed-in user's favorites from the backend and keeps only their public ids; a
     * missing data list counts as empty.
     */
    private fun Phone.favorites() = runBlocking { api<ActivitiesApi>().favorites().data.orEmpty().map { it.publicId } }

    @Test
    fun homeOpensAnActivityThatIsFavoritedAndMappedAndAnUnknownOneIsNotFound() = Phone.run {
        signIn("13800138000", "password1")
        assertShows("附近活动 · 滨江公园 · 850m")
        assertShows("投标截止 03月01日 17:00 · 预算 ¥48 万")
        assertShows("领标截止 01月20日")
        tap("滨江晨跑团")
        settle(800)
        assertShows("集合后热身")
        tap("收藏")
        settle(800)
        // Favoriting the opened activity makes A100 the only entry, and unfavoriting empties the
        // list again.
        assertEquals(listOf("A100"), favorites())
        tap("取消收藏")
        settle(800)
        assertEquals(emptyList<String>(), favorites())
        tap("导航")
        tap("网页地图")
        // Robolectric records the web-map intent instead of launching it, so the next started
        // activity's URI scheme is checked.
        assertEquals("https", shadowOf(activity).nextStartedActivity.data?.scheme)
        back()
        // Navigates straight to the activity route with an id the backend does not know, which the
        // screen reports as not existing.
        activity.navigate("activity", mapOf("publicId" to "A999"))
        settle(800)
        assertShows("不存在")
    }

    @Test
    fun homeLocationChipAsksForPermissionThenShowsTheFix() = Phone.run {
        signIn("13800138000", "password1")
        tap("开启定位")
        assertShows("请允许有伴在使用时访问位置")
        // Permission is granted only after the rationale shows, and a GPS fix is simulated before
        // the second tap so the chip has a location to show.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = activity.getSystemService(LocationManager::class.java)!!
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2397; longitude = 121.4998 })
        tap("授权定位")
        // The fix 31.2397, 121.4998 is shown rounded to three decimals.
        assertShows("31.240, 121.500")
    }

    @Test
    fun publicationNeedsAPlaceThenPublishesAndOpensTheActivity() = Phone.run {
        signIn("13800138000", "password1")
        tap("发布活动")
        // The second tap publishes before any place is chosen, which must be refused with a
        // prompt.
        tap("发布活动")
        assertShows("请先搜索并选择活动地点")
        type("搜索有伴地点", "体育")
        settle(800)
        // Taps the search result by its name prefix; picking a poster then turns the poster button
        // into a replace button.
        tap("滨江体育中心 · ")
        tap("选择活动海报")
        settle(800)
        assertShows("更换海报")
        tap("发布活动")
        settle(1500)
        // A successful publish opens the activity's detail page, recognised by its image-source
        // line.
        assertShows("图片来源")
    }
}
