/*
 * Walks orders through their lifecycle from both sides. A provider accepts only after ticking
 * every term and passing face verification and the no-criminal-record pledge, then starts and
 * delivers with a photo. The buyer accepts, rates and cancels another order. Other tests check
 * that a cancelled payment leaves the order unpaid, and that the order detail view model still
 * loads when one service cannot be reached. Status and rating are read back through OrderApi, not
 * only from the screen.
 */
package com.dorronex.app

import androidx.lifecycle.SavedStateHandle
import com.dorronex.app.core.network.ApiService
import com.dorronex.app.core.network.OrderApi
import com.dorronex.app.feature.order.OrderDetailViewModel
import com.dorronex.phone.Phone
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

@RunWith(RobolectricTestRunner::class)
class OrderJobsTest {
    /**
     * Status straight from the backend, or null when no order data comes back.
     */
    private fun Phone.status(id: Long) = runBlocking { api<OrderApi>().getOrder(id).data?.status }

    @Test
    fun paidOrderGoesFromAcceptThroughReviewAndAnotherIsCancelled() = Phone.run {
        signIn("13900139000", "password2")
        tap("订单 2")
        settle(800)
        tap("1. 按约定时间上门")
        tap("确认条款并接单")
        // Accepting with one term unticked is refused.
        assertShows("请逐条勾选确认全部验收条款")
        tap("2. 服务完成后拍照留证")
        tap("确认条款并接单")
        settle(1000)
        assertShows("开始人脸核验")
        type("真实姓名", "阿德")
        type("身份证号", "110101199001011234")
        tap("开始人脸核验")
        settle(1500)
        assertShows("实名认证已完成")
        // Returning from verification and accepting again moves on to the pledge.
        back()
        tap("确认条款并接单")
        settle(1000)
        assertShows("无犯罪记录承诺")
        tap("我已阅读并承诺")
        tap("确认承诺")
        settle(1500)
        assertEquals("ACCEPTED", status(2))
        tap("开始服务")
        settle(1000)
        tap("添加凭证照片")
        settle(1000)
        assertShows("添加凭证照片（1）")
        type("说明", "已喂食并清理猫砂")
        tap("交付 / 申请验收")
        settle(1500)
        assertShows("订单 2 · DELIVERED")
        // After delivery the photo count resets to zero while the delivered proof stays viewable.
        assertShows("添加凭证照片（0）")
        tap("查看凭证")
        settle(1500)
        assertShows("<凭证照片>")
        tap("关闭")
        back()
        signOut()
        // The buyer's account must sign in to accept the delivery and rate it.
        signIn("13800138000", "password1")
        tap("订单 2")
        settle(800)
        tap("验收通过")
        settle(1500)
        tap("提交评价")
        // A review cannot be submitted before a rating is chosen.
        assertShows("请先评分")
        tap("4 星")
        tap("匿名评价")
        type("说明", "准时，照顾得很细心")
        tap("提交评价")
        settle(1500)
        assertEquals(4, runBlocking { api<OrderApi>().getOrder(2).data?.rating })
        back()
        tap("订单 3")
        settle(800)
        tap("取消订单")
        settle(1000)
        assertShows("订单 3 · CANCELLED")
    }

    @Test
    fun buyerPaysButTheUnpaidAnswerLeavesTheOrderPending() = Phone.run {
        signIn("13800138000", "password1")
        tap("订单 1")
        settle(800)
        tap("去支付")
        // The payment answers as cancelled, so the order stays PENDING_PAY both on screen and on
        // the server.
        settle(2500)
        assertShows("订单 1 · PENDING_PAY")
        assertEquals("PENDING_PAY", status(1))
    }

    @Test
    fun anUnreachableMeStillLoadsTheOrderForTheProvider() = Phone.run {
        signIn("13900139000", "password2")
        // Binding port 0 and closing at once yields a port with nothing listening, so every call
        // through this ApiService fails to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = Retrofit.Builder().baseUrl("http://127.0.0.1:$closedPort/api/")
            .addConverterFactory(Json.asConverterFactory("application/json".toMediaType())).build().create(ApiService::class.java)
        // The working OrderApi comes from the signed-in phone. The assertions require that the
        // order, the PROVIDER role and the end of loading all arrive despite the failing service.
        val model = OrderDetailViewModel(SavedStateHandle(mapOf("id" to "2")), api(), unreachable)
        settle(1500)
        val state = model.uiState.value
        assertEquals(2L, state.order?.id)
        assertEquals(OrderDetailViewModel.Role.PROVIDER, state.role)
        assertFalse(state.loading)
    }
}
