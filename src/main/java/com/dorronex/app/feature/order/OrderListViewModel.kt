/*
 * Lists the signed-in user's orders, as buyer or provider, so one can be opened.
 */
package com.dorronex.app.feature.order

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorronex.app.core.network.Order
import com.dorronex.app.core.network.OrderApi
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OrderListViewModel @Inject constructor(
    private val orderApi: OrderApi,
) : ViewModel() {
    /**
     * Starts empty and changes only when a refresh succeeds.
     */
    private val _orders = MutableStateFlow<List<Order>>(emptyList())
    val orders: StateFlow<List<Order>> = _orders.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            // A thrown error, a nonzero code, or a code-0 reply with null data all leave the
            // previous list in place, and none of them sets an error.
            runCatching { orderApi.listOrders() }.getOrNull()
                ?.takeIf { it.code == 0 }?.data?.let { _orders.value = it }
        }
    }
}
