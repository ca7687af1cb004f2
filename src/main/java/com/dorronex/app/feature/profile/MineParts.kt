/*
 * The pieces the personal center pages share: the page list, the load holder that a page retries
 * through, error text, empty and loading blocks, price text and the dispute row.
 */
package com.dorronex.app.feature.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorronex.app.core.designsystem.DorronexType
import com.dorronex.app.core.designsystem.warmCard
import com.dorronex.app.core.designsystem.warmInk
import com.dorronex.app.core.designsystem.warmInk2
import com.dorronex.app.core.network.AddressDraft
import com.dorronex.app.core.network.DisputeSummary
import com.dorronex.app.core.network.ErrorMessages
import com.dorronex.app.core.network.SavedAddress

/**
 * Each entry carries the title text of one personal center page.
 */
enum class MineNote(val title: String) {
    SUPPORT("售后与反馈"),
    DISPUTE("订单争议"),
    SKILLS("服务技能"),
    FAVORITES("我的收藏"),
    ADDRESSES("常用地址"),
}

/** Observable state of one page load; bumping retry runs the load again. */
class MineLoad<T> {
    /**
     * Starts as true, so a page shows its loading block before its first request finishes.
     */
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    var data by mutableStateOf<T?>(null)
    var retry by mutableIntStateOf(0)
}

/**
 * A MineRequestException keeps the server code and message for ErrorMessages.messageFor. Any other
 * exception, such as an I/O failure, shows the generic network text.
 */
fun mineRequestError(e: Exception): String =
    if (e is MineRequestException) ErrorMessages.messageFor(e.code, e.serverMessage) else ErrorMessages.NETWORK

@Composable
fun DorronexLoadingText(text: String) {
    Text(text, color = warmInk2, style = DorronexType.body)
}

@Composable
fun DorronexEmptyBlock(title: String, hint: String) {
    Column {
        Text(title, color = warmInk, style = DorronexType.cardTitle)
        Text(hint, color = warmInk2, style = DorronexType.caption)
    }
}

/** 12345 cents per "次" reads "¥123.45 / 次". */
fun priceText(priceCents: Long, unit: String): String =
    "¥%d.%02d".format(priceCents / 100, priceCents % 100) + if (unit.isBlank()) "" else " / $unit"

@Composable
fun DisputeItem(dispute: DisputeSummary, onOrder: (Long) -> Unit) {
    // A blank order title falls back to "订单" followed by the order id.
    Text(dispute.orderTitle.ifBlank { "订单 ${dispute.orderId}" }, fontWeight = FontWeight.SemiBold)
    Text("${dispute.type} · ${dispute.status} · ${dispute.createdAt}", color = warmInk2)
    // onOrder receives the dispute's orderId, not an id of the dispute itself.
    TextButton(onClick = { onOrder(dispute.orderId) }) { Text("查看订单") }
}

/**
 * Maps the saved-address fields onto the draft's names, for example provinceCode to province and
 * detailAddress to detail. This gives an existing address the shape that saveAddress takes.
 */
fun SavedAddress.draft() = AddressDraft(
    name = contactName,
    phone = contactPhone,
    province = provinceCode,
    city = cityCode,
    area = areaCode,
    detail = detailAddress,
    isDefault = isDefault,
)

@Composable
fun ProfileGroup(content: @Composable ColumnScope.() -> Unit) {
    // A full-width card with 16dp rounded corners; children are laid out in the Column's scope.
    Column(Modifier.fillMaxWidth().warmCard(RoundedCornerShape(16.dp)), content = content)
}
