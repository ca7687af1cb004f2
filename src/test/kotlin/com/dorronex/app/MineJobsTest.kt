/*
 * Covers the personal-centre screens: the address form, friend privacy, the favorites list with
 * its paging, and ProfileStore persistence. UI steps go through Phone, and where the screen alone
 * proves nothing, results are confirmed through the backend API. The last test skips the UI and
 * reopens a preferences file to check what ProfileStore wrote.
 */
package com.dorronex.app

import com.dorronex.app.core.data.ProfileStore
import com.dorronex.app.core.network.PersonalCenterApi
import com.dorronex.app.feature.friend.FriendApi
import com.dorronex.phone.Phone
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MineJobsTest {
    @Test
    fun anAddressIsCheckedSavedAndListed() = Phone.run {
        signIn("13800138000", "password1")
        tap("常用地址")
        settle(800)
        tap("新增地址")
        tap("创建地址")
        settle(800)
        // Submitting the empty form must yield the parameter-error message before any field is
        // filled.
        assertShows("请求参数有误")
        type("联系人", "小伴")
        type("联系电话", "13800138000")
        type("省份代码", "330000")
        type("城市代码", "330100")
        type("详细地址", "滨江路 1 号")
        tap("创建地址")
        settle(1000)
        assertShows("滨江路 1 号")
        // The first address saved is listed as the default.
        assertShows("默认地址")
    }

    @Test
    fun friendPrivacyToggleIsStored() = Phone.run {
        signIn("13800138000", "password1")
        tap("好友申请隐私")
        settle(800)
        tap("手机号")
        settle(800)
        // Tapping the phone option turns off requests by phone number, which the stored privacy
        // setting must confirm.
        assertFalse(runBlocking { api<FriendApi>().privacy().data!!.byPhone })
    }

    @Test
    fun aFavoriteListingOpensAndItsFavoriteToggles() = Phone.run {
        signIn("13800138000", "password1")
        tap("我的收藏")
        settle(800)
        assertShows("宠物上门喂养")
        tap("查看详情")
        settle(800)
        tap("取消收藏")
        settle(800)
        assertShows("收藏服务")
        // The backend must agree with the screen, checked on listing 502.
        assertEquals(false, runBlocking { api<PersonalCenterApi>().favorite(502).data?.favorited })
    }

    @Test
    fun removingTheOnlyFavoriteOnTheLastPageStepsBackAPage() = Phone.run {
        signIn("13800138000", "password1")
        // Favoriting listings 501 through 511 adds eleven, enough to spill onto a second page.
        runBlocking { (501L..511L).forEach { api<PersonalCenterApi>().addFavorite(it) } }
        tap("我的收藏")
        settle(800)
        tap("下一页")
        settle(800)
        assertShows("第 2 页")
        assertShows("骑行陪练")
        tap("取消收藏")
        settle(1000)
        assertShows("上门收纳整理")
        // Removing the only entry on page 2 must send the list back a page, so page-1 content
        // shows and the page-2 label is gone.
        assertFalse(texts().toString(), texts().any { "第 2 页" in it })
    }

    @Test
    fun profileStoreReadsBackAfterARestart() = runBlocking {
        // Both opens use this one file, so the second store reads what the first wrote.
        val file = Files.createTempDirectory("profile").resolve("dorronex.preferences_pb")
        fun open(scope: CoroutineScope) = ProfileStore(PreferenceDataStoreFactory.createWithPath(scope = scope) { file.toOkioPath() })
        val first = Job()
        open(CoroutineScope(Dispatchers.IO + first)).apply { saveNickname("  小伴 "); savePhone("13800138000") }
        // Cancelling and joining the first scope's job shuts that DataStore down before a second
        // one opens the same file, since DataStore allows one active instance per file.
        first.cancelAndJoin()
        val again = open(CoroutineScope(Dispatchers.IO + Job()))
        // The nickname was saved with surrounding spaces and must read back trimmed.
        assertEquals("小伴", again.nickname.first())
        assertEquals("13800138000", again.phone.first())
    }
}
