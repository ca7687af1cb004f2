/*
 * Drives the order detail screen. loadOrder fetches the order, the current user (/me), the status
 * logs and, when needed, the dispute, and folds them into one UiState that holds the viewer's
 * role, the payment method and the terms already ticked. Order actions go through runAction, which
 * blocks overlapping calls with actionLoading, posts a one-shot message on events and reloads on
 * success. Payment reuses an idempotency key across retries of an equal request, then polls the
 * order until it leaves PENDING_PAY. A failed accept can open the realname screen or a commitment
 * dialog whose confirmation replays acceptOrder.
 */
package com.dorronex.app.feature.order

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorronex.app.core.network.AcceptConfirmRequest
import com.dorronex.app.core.network.AcceptanceConfirmItem
import com.dorronex.app.core.network.AcceptanceRequest
import com.dorronex.app.core.network.ApiResponse
import com.dorronex.app.core.network.ApiService
import com.dorronex.app.core.network.DeliverRequest
import com.dorronex.app.core.network.DisputeCreateRequest
import com.dorronex.app.core.network.DisputePhotosRequest
import com.dorronex.app.core.network.ErrorMessages
import com.dorronex.app.core.network.MockPayCallbackRequest
import com.dorronex.app.core.network.NoCrimeCommitmentRequest
import com.dorronex.app.core.network.Order
import com.dorronex.app.core.network.OrderApi
import com.dorronex.app.core.network.OrderDispute
import com.dorronex.app.core.network.OrderStatusLog
import com.dorronex.app.core.network.PayOrderRequest
import com.dorronex.app.core.network.ReviewRequest
import com.dorronex.app.core.network.UserProfile
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.MultipartBody

/**
 * 订单详情。角色由当前用户 id 与 order.buyerUserId 比对判定；
 * 逐条验收勾选为本地状态，全部勾选后才可接单。
 */
@HiltViewModel
class OrderDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val orderApi: OrderApi,
    private val apiService: ApiService,
) : ViewModel() {
    /**
     * The role is BUYER only when /me returns a user whose id equals order.buyerUserId. A failed
     * /me, or any other viewer, gives PROVIDER.
     */
    enum class Role { BUYER, PROVIDER }

    /**
     * isAlipay is true for both Alipay variants. ALIPAY_SANDBOX sets the sandbox flag passed to
     * the launcher, and that flag is compared with the server's alipayPaymentSandbox.
     */
    enum class PaymentMethod {
        ALIPAY,
        ALIPAY_SANDBOX,
        MOCK;

        val isAlipay: Boolean get() = this != MOCK
    }

    /** 上一次付款请求及其幂等键。 */
    private var paymentAttempt: Pair<PayOrderRequest, String>? = null

    /** 缺失或非数字的导航参数归零 */
    private val orderId: Long = savedStateHandle.get<String>("id")?.toLongOrNull() ?: 0L

    /**
     * The screen renders this one immutable snapshot. Every change goes through _uiState.update
     * with copy, so updates from different coroutines are applied one at a time and do not
     * overwrite each other's fields.
     */
    data class UiState(
        val order: Order? = null,
        /** 争议单独加载。 */
        val dispute: OrderDispute? = null,
        /** 订单已进入争议但争议详情读取失败。 */
        val disputeUnavailable: Boolean = false,
        /** 非 null 时全屏展示证据照片。 */
        val photoPreview: String? = null,
        /** Derived from backend capabilities; null disables paying in the current mode. */
        val paymentMethod: PaymentMethod? = null,
        val logs: List<OrderStatusLog> = emptyList(),
        val role: Role = Role.BUYER,
        val checked: Set<Int> = emptySet(),
        val loading: Boolean = false,
        val actionLoading: Boolean = false,
        /** 加载失败文案 */
        val error: String? = null,
        /** 接单前的无犯罪承诺弹窗（接单返回 2013 时展示）。 */
        val showCommitment: Boolean = false,
        val commitmentText: String = "",
        val commitmentChecked: Boolean = false,
        val committing: Boolean = false,
    ) {
        /** 服务方在 ESCROWED/PENDING_ACCEPT 时可逐条确认条款。 */
        val canConfirmTerms get() = role == Role.PROVIDER &&
            (order?.status == "ESCROWED" || order?.status == "PENDING_ACCEPT")
        /**
         * True only when there is at least one item and every item seq is in checked. For example,
         * items 1,2,3 with checked {1,3} give false, and checked {1,2,3,9} gives true because
         * extra seqs are ignored.
         */
        val canAccept: Boolean
            get() {
                val items = order?.acceptanceItems.orEmpty()
                return canConfirmTerms && items.isNotEmpty() &&
                    checked.containsAll(items.map { it.seq })
            }
    }

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * Replay is 0, so messages emitted while nothing collects are not kept. With a collector
     * present, the one-slot buffer lets tryEmit succeed from non-suspending code.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val events: SharedFlow<String> = _events.asSharedFlow()

    /** 接单返回 2003 时须进入实名认证页。 */
    private val _openRealname = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val openRealname: SharedFlow<Unit> = _openRealname.asSharedFlow()

    /**
     * Loading starts as soon as the view model is created.
     */
    init { load() }

    /**
     * Each call launches a separate load, and calls are not merged. When loads overlap, the last
     * one to finish sets the state.
     */
    fun load() {
        loadOrder()
    }

    /**
     * When confirmedOrder is given, it replaces the order request. refreshAfterAlipay passes the
     * order it already saw leave PENDING_PAY. Logs, /me, the payment method and the dispute are
     * still fetched.
     */
    private fun loadOrder(confirmedOrder: Order? = null) {
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null) }
            try {
                // 无论订单请求走哪条分支都先并行发 /me；/me 失败不拖整页
                val meDeferred = async { runCatching { apiService.getMe() }.getOrNull() }
                val order = confirmedOrder ?: run {
                    // 业务错误或空数据 → 错误态
                    val detail = orderApi.getOrder(orderId)
                    if (detail.code != 0 || detail.data == null) {
                        _uiState.update {
                            it.copy(
                                loading = false,
                                error = ErrorMessages.messageFor(detail.code, detail.message),
                            )
                        }
                        return@launch
                    }
                    detail.data
                }
                // 日志请求业务失败时按空列表处理
                val logs = orderApi.getStatusLogs(orderId)
                // A failed /me, or a response without data, leaves me null, and that makes the role
                // PROVIDER.
                val me = meDeferred.await()?.data
                val role = if (me != null && me.id == order.buyerUserId) Role.BUYER else Role.PROVIDER
                // Backend capabilities are queried only for a buyer viewing a PENDING_PAY order
                // with a non-blank pendingPaymentNo. In every other case paymentMethod is null,
                // and pay and refreshPayment return early.
                val paymentMethod = if (
                    role == Role.BUYER &&
                    order.status == "PENDING_PAY" &&
                    !order.pendingPaymentNo.isNullOrBlank()
                ) {
                    availablePaymentMethod()
                } else {
                    null
                }
                val timeline = if (logs.code == 0) logs.data.orEmpty() else emptyList()
                // Either the current status or any past transition to DISPUTED in the timeline
                // triggers the dispute fetch. A dispute that the order has already moved past is
                // therefore still loaded.
                val disputeRequested = order.status == "DISPUTED" ||
                    timeline.any { it.toStatus == "DISPUTED" }
                // 争议详情读取失败不拖整页，只记为不可用
                val disputeResponse = if (disputeRequested) {
                    try {
                        orderApi.getDispute(orderId)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        null
                    }
                } else {
                    null
                }
                // A response with code 0 but null data gives dispute null and leaves
                // disputeUnavailable false. Only an exception or a non-zero code marks it
                // unavailable.
                val disputeSuccess =
                    disputeResponse?.takeIf { it.code == 0 }?.data
                _uiState.update {
                    it.copy(
                        order = order,
                        dispute = disputeSuccess,
                        disputeUnavailable = disputeRequested &&
                            (disputeResponse == null || disputeResponse.code != 0),
                        paymentMethod = paymentMethod,
                        logs = timeline,
                        role = role,
                        checked = order.acceptanceItems
                            .filter { item -> item.confirmedByProvider == true }
                            .map { item -> item.seq }
                            .toSet(),
                        loading = false,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _uiState.update {
                    it.copy(loading = false, error = ErrorMessages.NETWORK)
                }
            }
        }
    }

    /**
     * Ignored unless canConfirmTerms holds. Otherwise it flips seq in or out of the set: from
     * {1,2}, toggling 2 gives {1} and toggling 3 gives {1,2,3}.
     */
    fun toggleCheck(seq: Int) {
        _uiState.update {
            if (!it.canConfirmTerms) return@update it
            it.copy(
                checked = if (seq in it.checked) it.checked - seq else it.checked + seq,
            )
        }
    }

    /** 订单动作：成功 toast + 重载刷新；失败交给 onFailure，否则只 toast。 */
    private fun runAction(
        successMsg: String?,
        onFailure: (suspend (Int, String) -> Unit)? = null,
        block: suspend () -> ApiResponse<Unit>,
    ) {
        // Returns without launching while an earlier action has set actionLoading. The flag itself
        // is set inside the launched coroutine.
        if (_uiState.value.actionLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(actionLoading = true) }
            try {
                val resp = block()
                if (resp.code == 0) {
                    successMsg?.let { _events.tryEmit(it) }
                    // The reload refetches the order so the available actions match the new
                    // status. actionLoading is cleared in finally, separately from the reload's
                    // own loading flag.
                    load()
                } else if (onFailure != null) {
                    // onFailure runs inside the coroutine and may suspend, as onAcceptFailure does
                    // when it calls /me, before actionLoading is cleared.
                    onFailure(resp.code, resp.message)
                } else {
                    _events.tryEmit(ErrorMessages.messageFor(resp.code, resp.message))
                }
            } catch (_: Exception) {
                _events.tryEmit(ErrorMessages.NETWORK)
            } finally {
                _uiState.update { it.copy(actionLoading = false) }
            }
        }
    }

    /**
     * 付款入口：无可用支付方式或无待支付单时直接返回；结果以服务端订单状态为准。
     */
    fun pay(launchAlipay: suspend (orderString: String, sandbox: Boolean) -> String?) {
        val state = _uiState.value
        if (state.actionLoading || state.loading) return
        val method = state.paymentMethod ?: return
        val paymentNo = state.order?.pendingPaymentNo?.takeIf { it.isNotBlank() } ?: return
        // Alipay variants send channel ALIPAY with the ANDROID client type. MOCK sends channel
        // WECHAT with no client type.
        val request = when (method) {
            PaymentMethod.ALIPAY, PaymentMethod.ALIPAY_SANDBOX -> PayOrderRequest(
                paymentNo = paymentNo,
                channel = "ALIPAY",
                platform = "ANDROID",
            )
            PaymentMethod.MOCK -> PayOrderRequest(paymentNo = paymentNo, channel = "WECHAT")
        }
        // Reuse the idempotency key for the same payment request.
        val key = paymentAttempt
            ?.takeIf { it.first == request }
            ?.second
            ?: UUID.randomUUID().toString()
        // The pair is stored before the request. A retry after a non-zero code or an exception,
        // with an equal request, therefore sends the same key.
        paymentAttempt = request to key
        // Set before launching, so a second tap returns at the guard above before this coroutine
        // starts.
        _uiState.update { it.copy(actionLoading = true) }
        viewModelScope.launch {
            try {
                val response = orderApi.payOrder(key, request)
                if (response.code != 0) {
                    _events.tryEmit(
                        if (response.code == 1013) "支付暂未开放" else
                            ErrorMessages.messageFor(response.code, response.message)
                    )
                    return@launch
                }
                // Cleared only after the server answers with code 0, so the next pay generates a
                // fresh key even for the same paymentNo.
                paymentAttempt = null
                when (method) {
                    PaymentMethod.ALIPAY, PaymentMethod.ALIPAY_SANDBOX -> {
                        val data = response.data
                        val orderString = data?.alipayOrderStr?.takeIf { it.isNotBlank() }
                        val sandbox = method == PaymentMethod.ALIPAY_SANDBOX
                        // The response must echo this paymentNo, channel ALIPAY and the same
                        // sandbox flag chosen locally. Any mismatch, or a missing or blank order
                        // string, stops before the SDK is launched.
                        if (
                            data == null ||
                            data.paymentNo != paymentNo ||
                            data.channel != "ALIPAY" ||
                            data.alipayPaymentSandbox != sandbox ||
                            orderString == null
                        ) {
                            _events.tryEmit("未能获取支付宝支付凭证，请刷新订单后重试")
                            return@launch
                        }
                        // SDK 调起失败时按无结果码继续查询
                        val sdkResult = try {
                            launchAlipay(orderString, sandbox)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            null
                        }
                        // Runs while actionLoading is still true. The flag drops only after
                        // polling, messaging and the final reload have been started.
                        refreshAfterAlipay(paymentNo, sdkResult)
                    }
                    PaymentMethod.MOCK -> {
                        // After the mock callback the page always reloads, whether or not the
                        // callback returned code 0.
                        val callback = orderApi.mockPayCallback(
                            MockPayCallbackRequest(paymentNo)
                        )
                        _events.tryEmit(
                            if (callback.code == 0) "支付成功，资金已托管"
                            else ErrorMessages.messageFor(callback.code, callback.message)
                        )
                        load()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _events.tryEmit(ErrorMessages.NETWORK)
            } finally {
                _uiState.update { it.copy(actionLoading = false) }
            }
        }
    }

    /** Re-queries the pending Alipay payment on user request. */
    fun refreshPayment() {
        val state = _uiState.value
        if (state.actionLoading || state.loading) return
        // Only Alipay methods can be re-queried. With MOCK or no method, the call returns.
        state.paymentMethod?.takeIf { it.isAlipay } ?: return
        val paymentNo = state.order?.pendingPaymentNo ?: return
        _uiState.update { it.copy(actionLoading = true) }
        viewModelScope.launch {
            try {
                // A null SDK result means the sync runs and the full polling loop follows.
                refreshAfterAlipay(paymentNo, null)
            } finally {
                _uiState.update { it.copy(actionLoading = false) }
            }
        }
    }

    /**
     * Reconciles the screen with the server after Alipay returns. It does an optional sync and a
     * bounded poll of the order, posts exactly one message, then reloads using the order found by
     * the poll.
     */
    private suspend fun refreshAfterAlipay(paymentNo: String, sdkResultCode: String?) {
        // SDK 明确取消(6001)/失败(4000) 时不主动同步，其余结果先向服务端同步一次。
        val shouldSync = sdkResultCode != "6001" && sdkResultCode != "4000"
        if (shouldSync) {
            // 同步最多等 4 秒，失败不影响后续查询。
            withTimeoutOrNull(4_000L) {
                try {
                    orderApi.syncPayment(paymentNo)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    Unit
                }
            }
        }
        // A timeout becomes null. With sync enabled the loop waits one second between reads, so
        // roughly six reads fit in the window before it gives up.
        val paid = withTimeoutOrNull(6_000L) {
            // 查询到订单离开 PENDING_PAY 为止；未同步时只查一次
            var changed: Order? = null
            while (changed == null) {
                val order = try {
                    orderApi.getOrder(orderId).takeIf { it.code == 0 }?.data
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    null
                }
                // A read that throws or returns a non-zero code counts the same as an unchanged
                // PENDING_PAY order.
                if (order != null && order.status != "PENDING_PAY") {
                    changed = order
                } else if (!shouldSync) {
                    break
                } else {
                    delay(1_000L)
                }
            }
            changed
        }
        // Cases are checked in order, so server state outranks the SDK code. If the SDK reports
        // 6001 but the single read finds paidAt set, the confirmed message is shown. A changed
        // order without paidAt gives the status-updated message.
        _events.tryEmit(
            when {
                paid?.paidAt != null -> "支付宝付款已确认"
                paid != null -> "订单状态已更新"
                sdkResultCode == "6001" -> "已取消支付宝支付"
                sdkResultCode == "4000" -> "支付宝支付未完成，请重试"
                else -> "尚未确认支付宝付款，请稍后查询"
            }
        )
        // When paid is null, loadOrder requests the order itself.
        loadOrder(paid)
    }

    /**
     * Returns the payment method enabled by the backend; sandbox mode or any failure
     * disables paying here.
     */
    private suspend fun availablePaymentMethod(): PaymentMethod? {
        // Returns null for null data, a non-zero code, payments disabled, sandbox mode, or any
        // exception. Cancellation is rethrown. Alipay is chosen before mock.
        return try {
            val status = apiService.getTradeStatus()
            val data = status.data ?: return null
            if (status.code != 0 || !data.paymentEnabled || data.alipayPaymentSandbox) return null
            when {
                data.alipayPaymentEnabled -> PaymentMethod.ALIPAY
                supportsMockPayment() -> PaymentMethod.MOCK
                else -> null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /** 买家验收：PASS 通过；REJECT 须填写驳回原因 */
    fun submitAcceptance(pass: Boolean, rejectReason: String?) {
        // The reason is trimmed and sent only on REJECT. A blank reason for REJECT stops before
        // any request.
        val reason = rejectReason?.trim().orEmpty()
        if (!pass && reason.isEmpty()) {
            _events.tryEmit("请填写驳回原因")
            return
        }
        val order = _uiState.value.order
        // zero needs a loaded order with amountCents 0. With no order loaded, the messages for
        // paid orders are used.
        val zero = order != null && order.amountCents == 0L
        val successMsg = when {
            pass && zero -> "验收通过，订单已完成"
            pass -> "验收通过，进入放款流程"
            zero -> "已驳回验收，可结束订单或发起争议"
            else -> "已驳回，进入退款流程"
        }
        runAction(successMsg) {
            orderApi.submitAcceptance(
                id = orderId,
                body = AcceptanceRequest(
                    result = if (pass) "PASS" else "REJECT",
                    rejectReason = if (pass) null else reason,
                ),
            )
        }
    }

    /** 取消订单；零金额订单提示为结束 */
    fun cancelOrder() {
        // Only the success text depends on the amount. The same cancel request is sent either way.
        val order = _uiState.value.order
        val successMsg = when {
            order != null && order.amountCents == 0L -> "订单已结束"
            else -> "订单已取消，托管资金将原路退回"
        }
        runAction(successMsg) {
            orderApi.cancelOrder(orderId)
        }
    }

    /** 评价：1~5 星必填 */
    fun evaluate(rating: Int, tags: List<String>, content: String, anonymous: Boolean) {
        // Ratings outside 1..5, including 0 for no rating yet, stop here with a prompt.
        if (rating !in 1..5) {
            _events.tryEmit("请先评分")
            return
        }
        runAction("评价成功") {
            orderApi.evaluate(
                id = orderId,
                body = ReviewRequest(
                    rating = rating,
                    tags = tags,
                    content = content.trim().ifEmpty { null },
                    anonymous = anonymous,
                ),
            )
        }
    }

    /** Confirm every item by its server sequence; failures go through onAcceptFailure. */
    fun acceptOrder() {
        val state = _uiState.value
        val order = state.order ?: return
        // Guards the request so it is sent only when every item is ticked in the role and status
        // where terms may be confirmed.
        if (!state.canAccept) {
            _events.tryEmit("请逐条勾选确认全部验收条款")
            return
        }
        runAction(
            "接单成功，请按条款开始服务",
            onFailure = { code, message -> onAcceptFailure(code, message) },
        ) {
            // Every item of the order captured at call time is sent as confirmed. The checked set
            // is not read here because canAccept already required all seqs to be in it.
            val items = order.acceptanceItems.map {
                AcceptanceConfirmItem(it.seq, true)
            }
            orderApi.acceptOrder(orderId, AcceptConfirmRequest(items))
        }
    }

    /** 接单失败分流：2003 → 实名；2013 → 承诺弹窗；其余走通用文案 */
    private suspend fun onAcceptFailure(code: Int, message: String) {
        // Code 2003 only emits the realname event. Code 2013 opens the commitment dialog. Every
        // other code shows the mapped message.
        when (code) {
            2003 -> _openRealname.emit(Unit)
            2013 -> {
                // A /me failure, or a blank commitment text, ends with the network message and no
                // dialog.
                val me = runCatching { apiService.getMe() }.getOrNull()
                val text = me?.data?.noCrimeText?.takeIf { it.isNotBlank() }
                if (text == null) {
                    _events.tryEmit(ErrorMessages.NETWORK)
                    return
                }
                _uiState.update {
                    // commitmentChecked is reset so the user must tick again each time the dialog
                    // opens.
                    it.copy(showCommitment = true, commitmentText = text, commitmentChecked = false)
                }
            }
            else -> _events.tryEmit(ErrorMessages.messageFor(code, message))
        }
    }

    fun onCommitmentCheckedChange(checked: Boolean) =
        _uiState.update { it.copy(commitmentChecked = checked) }

    fun dismissCommitment() =
        _uiState.update { it.copy(showCommitment = false, commitmentChecked = false) }

    /** 补签无犯罪承诺；成功后直接重放接单。 */
    fun confirmCommitment() {
        // committing guards against a second confirmation while the first is running. It is
        // separate from actionLoading, which the replayed accept uses.
        if (_uiState.value.committing) return
        viewModelScope.launch {
            _uiState.update { it.copy(committing = true) }
            try {
                val me = runCatching { apiService.getMe() }.getOrNull()
                // The version sent with the commitment comes from a fresh /me call. A blank or
                // missing version stops before committing.
                val version = me?.data?.noCrimeTextVersion?.takeIf { it.isNotBlank() }
                if (version == null) {
                    _events.tryEmit(ErrorMessages.NETWORK)
                    return@launch
                }
                val resp = apiService.commitNoCrime(NoCrimeCommitmentRequest(version))
                if (resp.code != 0) {
                    _events.tryEmit(ErrorMessages.messageFor(resp.code, resp.message))
                    return@launch
                }
                _uiState.update { it.copy(showCommitment = false, commitmentChecked = false) }
                // acceptOrder re-reads the current state and passes through runAction, so it
                // returns at once if another action is still running.
                acceptOrder()
            } catch (_: Exception) {
                _events.tryEmit(ErrorMessages.NETWORK)
            } finally {
                _uiState.update { it.copy(committing = false) }
            }
        }
    }

    /** 开始服务 */
    fun startService() {
        // On success the page reloads through runAction.
        runAction("已开始服务") {
            orderApi.startOrder(orderId)
        }
    }

    /**
     * 上传证据照片，返回对象 key 供提交证据使用。
     * 失败抛 [EvidenceFormError]。
     */
    suspend fun uploadEvidencePhoto(photo: MultipartBody.Part): String {
        // Runs in the caller's coroutine, not viewModelScope. Network exceptions propagate
        // unchanged, and only business failures become EvidenceFormError, carrying the server
        // message unless it is blank.
        val resp = orderApi.uploadEvidencePhoto(orderId, photo)
        val data = resp.data
        if (resp.code != 0 || data == null) {
            throw EvidenceFormError(
                resp.message.ifBlank { ErrorMessages.messageFor(resp.code, resp.message) },
            )
        }
        return data.key
    }

    /**
     * 证据提交：DELIVERY 提交交付，DISPUTE 发起争议，SUPPLEMENT 为争议补充照片。
     * 失败抛 [EvidenceFormError]。
     */
    suspend fun submitEvidence(
        mode: EvidenceFormMode,
        note: String,
        type: String,
        keys: List<String>,
    ) {
        // DELIVERY and DISPUTE send the trimmed note. SUPPLEMENT sends only the keys, and type is
        // used only for DISPUTE.
        val resp = when (mode) {
            EvidenceFormMode.DELIVERY ->
                orderApi.deliverOrder(orderId, DeliverRequest(note.trim(), keys))
            EvidenceFormMode.DISPUTE ->
                orderApi.createDispute(
                    DisputeCreateRequest(orderId, type, note.trim(), keys),
                )
            EvidenceFormMode.SUPPLEMENT ->
                orderApi.addDisputePhotos(orderId, DisputePhotosRequest(keys))
        }
        if (resp.code != 0) {
            throw EvidenceFormError(ErrorMessages.messageFor(resp.code, resp.message))
        }
        _events.tryEmit(
            when (mode) {
                EvidenceFormMode.DELIVERY -> "已提交交付，等待买家验收"
                EvidenceFormMode.DISPUTE -> "争议已提交，等待平台仲裁"
                EvidenceFormMode.SUPPLEMENT -> "照片已补充到争议"
            },
        )
        // The success message is emitted before the reload starts. A non-zero code throws first,
        // so the caller's form sees neither the message nor the reload.
        load()
    }

    /**
     * 查看证据照片：先用对象 key 换取签名直链，仅接受 https 链接，成功后全屏预览。
     */
    fun viewEvidencePhoto(key: String) {
        viewModelScope.launch {
            try {
                val resp = orderApi.getEvidencePhoto(orderId, key)
                val url = resp.data?.url
                // Only https URLs reach photoPreview. A missing URL, another scheme or a non-zero
                // code shows the retry message.
                if (resp.code == 0 && url != null && url.startsWith("https://")) {
                    _uiState.update { it.copy(photoPreview = url) }
                } else {
                    _events.tryEmit("暂时无法查看照片，请重试")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _events.tryEmit(ErrorMessages.NETWORK)
            }
        }
    }

    /**
     * Clearing photoPreview closes the full-screen preview.
     */
    fun closeEvidencePhoto() {
        _uiState.update { it.copy(photoPreview = null) }
    }

    /**
     * Fixed at false, so when Alipay is not enabled, availablePaymentMethod returns null.
     */
    private fun supportsMockPayment(): Boolean = false

    /** Returns the apiService.getMe profile response unchanged. */
    private suspend fun fetchMeProfile(): ApiResponse<UserProfile> = apiService.getMe()

    // Polls for up to ~3s until the order leaves `PENDING_PAY` - used after an Alipay payment so the UI
    // reflects the backend-owned transition without waiting for a manual refresh.
    // Any failure other than cancellation ends the polling with no result.
    private suspend fun pollUpdatedOrder(checkPayment: Boolean): Order? {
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
}
