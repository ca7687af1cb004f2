/*
 * Polls the order and returns the first successful response whose status has left PENDING_PAY, or
 * null.
 */
package com.dorronex.app.feature.order

import com.dorronex.app.core.network.Order
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// Polls for up to ~3s until the order leaves `PENDING_PAY` - used after an Alipay payment so the UI
// reflects the backend-owned transition without waiting for a manual refresh.
// Any failure other than cancellation ends the polling with no result.
private suspend fun OrderDetailViewModel.pollUpdatedOrder(checkPayment: Boolean): Order? {
    // Four attempts, 1s apart, give about 3s; without checkPayment there is one request and no
    // delay.
    val attempts = if (checkPayment) 4 else 1
    try {
        repeat(attempts) { index ->
            if (index > 0) delay(1_000)
            val response = orderApi.getOrder(orderId)
            val order = response.data
            if (response.code == 0 && order != null && order.status != "PENDING_PAY") return order
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of turning into a null
        // result.
        throw e
    } catch (e: Exception) {
        return null
    }
    return null
}
