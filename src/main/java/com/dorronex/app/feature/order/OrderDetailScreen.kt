/*
 * Order detail: the order, its terms and timeline, and the actions the current role and status
 * allow (accept, pay, start, deliver, acceptance, cancel, review, dispute), with the commitment
 * dialog and the evidence photo viewer.
 */
package com.dorronex.app.feature.order

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alipay.sdk.app.PayTask
import com.dorronex.app.core.designsystem.DorronexType
import com.dorronex.app.core.designsystem.warmAction
import com.dorronex.app.core.designsystem.warmInk2
import com.dorronex.app.feature.profile.priceText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Renders one order from OrderDetailViewModel.uiState and sends every button press to a view-model
 * call. Screen-local state lives in remember and resets when the screen leaves composition: the
 * event text, the note, the uploaded photo keys, the rating and the anonymous flag.
 */
@Composable
fun OrderDetailScreen(onBack: () -> Unit, onRealname: () -> Unit, viewModel: OrderDetailViewModel = hiltViewModel()) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // This is a hard cast. If the composition is not hosted in an Activity, it throws
    // ClassCastException on first composition. The Activity is needed for the content resolver and
    // for the payment task.
    val activity = LocalContext.current as Activity
    val scope = rememberCoroutineScope()
    // This is a single feedback line drawn under the role text. It is set by view-model events, by
    // failed uploads and by failed evidence submissions, and whichever arrives last replaces the
    // others.
    var event by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf("") }
    // Holds the keys returned by uploadEvidencePhoto and keeps them until an evidence submission
    // succeeds. The add-photo button label shows how many there are.
    val photoKeys = remember { mutableStateListOf<String>() }
    var rating by remember { mutableIntStateOf(0) }
    var anonymous by remember { mutableStateOf(false) }
    // A null uri means the picker was dismissed, so nothing is uploaded. Otherwise the whole image
    // is read into memory and sent as form part "photo" with a PNG name and media type, whatever
    // its real format. Any failure lands in event as its message, including a null stream hitting
    // the !! operator.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            runCatching {
                val bytes = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                photoKeys += viewModel.uploadEvidencePhoto(
                    MultipartBody.Part.createFormData("photo", "evidence.png", bytes.toRequestBody("image/png".toMediaType())),
                )
            }.onFailure { event = it.message }
        }
    }
    // Both flows are collected in one effect keyed on the view model. events runs in a child
    // launch because collect never returns, which leaves the effect itself free to collect
    // openRealname. Every openRealname emission calls onRealname.
    LaunchedEffect(viewModel) { launch { viewModel.events.collect { event = it } }; viewModel.openRealname.collect { onRealname() } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onBack) { Text("返回") }
        // The error text and the retry button sit above the order fields and do not depend on
        // whether an order is loaded. Retry simply calls load again.
        state.error?.let { Text(it, color = warmAction); TextButton(onClick = viewModel::load) { Text("重试") } }
        // With no order, nothing after this line is drawn inside the column. The two dialogs after
        // the column still follow their own state.
        val order = state.order ?: return@Column
        Text(order.title, style = DorronexType.navTitle)
        // An empty unit makes priceText return only the amount, so 12345 cents reads ¥123.45.
        Text("订单 ${order.id} · ${order.status} · ${priceText(order.amountCents, "")}")
        Text(if (state.role == OrderDetailViewModel.Role.BUYER) "我是买家" else "我是服务方", color = warmInk2)
        event?.let { Text(it, color = warmAction) }
        // Clicks go to the row, so toggleCheck is reached whatever canConfirmTerms is. The
        // checkbox has a null onCheckedChange, and the flag only sets its enabled look.
        order.acceptanceItems.forEach { item ->
            Row(Modifier.clickable { viewModel.toggleCheck(item.seq) }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = item.seq in state.checked, onCheckedChange = null, enabled = state.canConfirmTerms)
                Text("${item.seq}. ${item.text}")
            }
        }
        state.logs.forEach { Text("${it.createdAt} → ${it.toStatus}", style = DorronexType.caption, color = warmInk2) }
        state.dispute?.let { Text("争议：${it.type} · ${it.note} · ${it.status}") }
        if (state.disputeUnavailable) Text("争议详情暂时无法加载", color = warmAction)
        order.evidenceKeys.forEach { key -> TextButton(onClick = { viewModel.viewEvidencePhoto(key) }) { Text("查看凭证 $key") } }
        // This one flag disables every action button while an action runs. The note field, the
        // rating stars and the anonymous row stay interactive.
        val enabled = !state.actionLoading
        if (state.canConfirmTerms) TextButton(onClick = viewModel::acceptOrder, enabled = enabled) { Text("确认条款并接单") }
        if (state.paymentMethod != null) {
            // pay receives a callback that moves payV2 onto the IO dispatcher, because the payment
            // task blocks until its own UI returns. The callback returns the resultStatus entry of
            // the result map, which is null if that key is absent, and it ignores its second
            // argument.
            TextButton(onClick = {
                viewModel.pay { orderString, _ -> withContext(Dispatchers.IO) { PayTask(activity).payV2(orderString, true)["resultStatus"] } }
            }, enabled = enabled) { Text("去支付") }
            TextButton(onClick = viewModel::refreshPayment, enabled = enabled) { Text("刷新支付结果") }
        }
        // Status strings are compared literally with the server's values. A status not listed in
        // these checks shows none of the actions below.
        if (state.role == OrderDetailViewModel.Role.PROVIDER && order.status == "ACCEPTED") {
            TextButton(onClick = viewModel::startService, enabled = enabled) { Text("开始服务") }
        }
        OutlinedTextField(note, { note = it }, label = { Text("说明 / 原因 / 评价") }, modifier = Modifier.fillMaxWidth())
        // Sends the shared note and a copy of all collected photo keys with scope "SERVICE". The
        // keys are cleared only on success, so a failed submission can be retried with the same
        // photos; its exception message goes to event.
        val submit: (EvidenceFormMode) -> Unit = { mode ->
            scope.launch {
                runCatching { viewModel.submitEvidence(mode, note, "SERVICE", photoKeys.toList()) }
                    .onSuccess { photoKeys.clear() }.onFailure { event = it.message }
            }
        }
        // providing is true only for the provider while the order is IN_SERVICE. Photo upload is
        // offered in that case and also to either role in DELIVERED, REJECTED or DISPUTED.
        val providing = state.role == OrderDetailViewModel.Role.PROVIDER && order.status == "IN_SERVICE"
        if (providing || order.status in setOf("DELIVERED", "REJECTED", "DISPUTED")) {
            TextButton(onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, enabled = enabled) { Text("添加凭证照片（${photoKeys.size}）") }
        }
        if (providing) {
            TextButton(onClick = { submit(EvidenceFormMode.DELIVERY) }, enabled = enabled) { Text(EvidenceFormMode.DELIVERY.title) }
        }
        // Approving sends a null reason. Rejecting sends the current note as the reason, even if
        // the note is empty.
        if (state.role == OrderDetailViewModel.Role.BUYER && order.status == "DELIVERED") {
            TextButton(onClick = { viewModel.submitAcceptance(true, null) }, enabled = enabled) { Text("验收通过") }
            TextButton(onClick = { viewModel.submitAcceptance(false, note) }, enabled = enabled) { Text("驳回验收") }
        }
        // Either role can cancel in these three statuses.
        if (order.status in setOf("PENDING_ACCEPT", "PENDING_PAY", "ESCROWED")) {
            TextButton(onClick = viewModel::cancelOrder, enabled = enabled) { Text("取消订单") }
        }
        // A dispute can be opened only in DELIVERED or REJECTED, and a supplement only in
        // DISPUTED, so at most one of these two buttons shows.
        if (order.status in setOf("DELIVERED", "REJECTED")) {
            TextButton(onClick = { submit(EvidenceFormMode.DISPUTE) }, enabled = enabled) { Text(EvidenceFormMode.DISPUTE.title) }
        }
        if (order.status == "DISPUTED") {
            TextButton(onClick = { submit(EvidenceFormMode.SUPPLEMENT) }, enabled = enabled) { Text(EvidenceFormMode.SUPPLEMENT.title) }
        }
        // The rating form shows only to the buyer of a completed order that has no rating yet.
        // rating starts at 0 and the submit button does not check it, so evaluate can receive 0.
        // The photo list passed to it is always empty.
        if (state.role == OrderDetailViewModel.Role.BUYER && order.status == "COMPLETED" && order.rating == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                (1..5).forEach { stars ->
                    TextButton(onClick = { rating = stars }, modifier = Modifier.semantics { contentDescription = "$stars 星" }) {
                        // A star is filled when its number is at most rating; for example, rating
                        // 3 fills stars 1 to 3 and leaves 4 and 5 hollow.
                        Text(if (stars <= rating) "★" else "☆", color = warmAction)
                    }
                }
            }
            Row(Modifier.clickable { anonymous = !anonymous }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = anonymous, onCheckedChange = null)
                Text("匿名评价")
            }
            TextButton(onClick = { viewModel.evaluate(rating, emptyList(), note, anonymous) }, enabled = enabled) { Text("提交评价") }
        }
    }
    // Drawn outside the scrolling column, so it shows even when no order is loaded. Confirm needs
    // the box ticked and no commit already running, and both dismiss paths call dismissCommitment.
    if (state.showCommitment) {
        AlertDialog(
            onDismissRequest = viewModel::dismissCommitment,
            title = { Text("无犯罪记录承诺") },
            text = {
                Column {
                    Text(state.commitmentText)
                    Row(Modifier.clickable { viewModel.onCommitmentCheckedChange(!state.commitmentChecked) }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = state.commitmentChecked, onCheckedChange = null)
                        Text("我已阅读并承诺")
                    }
                }
            },
            confirmButton = { TextButton(onClick = viewModel::confirmCommitment, enabled = state.commitmentChecked && !state.committing) { Text("确认承诺") } },
            dismissButton = { TextButton(onClick = viewModel::dismissCommitment) { Text("取消") } },
        )
    }
    // A non-null photoPreview opens this dialog with that URL loaded by Coil. Both the close
    // button and an outside dismiss call closeEvidencePhoto.
    state.photoPreview?.let { url ->
        AlertDialog(
            onDismissRequest = viewModel::closeEvidencePhoto,
            title = { Text("凭证照片") },
            text = { coil.compose.AsyncImage(model = url, contentDescription = "凭证照片", modifier = Modifier.fillMaxWidth()) },
            confirmButton = { TextButton(onClick = viewModel::closeEvidencePhoto) { Text("关闭") } },
        )
    }
}
