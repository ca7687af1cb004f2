/*
 * Renders the personal-center subpages and a favorite toggle for listing pages, all backed by one
 * PersonalCenterViewModel. Each section starts a request with mineLoad, which keeps loading, error
 * and data in a remembered MineLoad holder and reruns the fetch whenever its key or retry counter
 * changes. MineResult then shows a loading card, an error card with a retry button, or the
 * section's content. Edits run in a coroutine scope tied to the composition, block repeat taps
 * with a busy or saving flag, and write the list or value the server returns straight into
 * load.data instead of fetching again. MinePage, MineCard and MineAction give every section the
 * same scaffold, card and button look.
 */
package com.dorronex.app.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.dorronex.app.core.designsystem.DorronexType
import com.dorronex.app.core.designsystem.warmBase
import com.dorronex.app.core.designsystem.warmCard
import com.dorronex.app.core.designsystem.warmInk
import com.dorronex.app.core.designsystem.warmInk2
import com.dorronex.app.core.designsystem.warmOrange
import com.dorronex.app.core.designsystem.warmTealInk
import com.dorronex.app.core.network.AddressDraft
import com.dorronex.app.core.network.SavedAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Renderer for mine subpages. */
@Composable
fun MineNoteScreen(
    note: MineNote,
    onBack: () -> Unit,
    onOrders: () -> Unit,
    onFeedback: () -> Unit,
    onListing: (Long) -> Unit,
    onOrder: (Long) -> Unit,
    onMarket: () -> Unit,
    model: PersonalCenterViewModel = hiltViewModel(),
) {
    // The note supplies both the page title and which content block fills the page, and the same
    // model instance is handed to each block. By default hiltViewModel resolves it from the
    // current ViewModelStoreOwner, so the sections share one view model there.
    MinePage(note.title, onBack) {
        when (note) {
            MineNote.SUPPORT -> SupportContent(model, onFeedback, onOrders)
            MineNote.DISPUTE -> DisputeContent(model, onOrders, onOrder)
            MineNote.SKILLS -> SkillsContent(model)
            MineNote.FAVORITES -> FavoritesContent(model, onListing, onMarket)
            MineNote.ADDRESSES -> AddressesContent(model)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MinePage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(title, style = DorronexType.navTitle) },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.semantics { contentDescription = "返回" },
                    ) {
                        // The icon's description is null because the surrounding IconButton
                        // already carries the spoken label, so a screen reader announces it once
                        // rather than twice.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = warmBase),
            )
        },
        containerColor = warmBase,
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Scaffold padding is applied before verticalScroll, so the scrolling area stays clear
            // of the top bar. The 16dp padding comes after it, so that padding scrolls along with
            // the content.
            content()
        }
    }
}

@Composable
fun MineCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .warmCard(shape = RoundedCornerShape(22.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

@Composable
fun MineAction(
    label: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The 44dp minimum height keeps every action button at a comfortable touch size even when its
    // label is short. onClick is the last parameter so callers can pass it as a trailing lambda.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 44.dp),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = warmOrange,
            contentColor = warmInk,
        ),
    ) { Text(label) }
}

@Composable
private fun <T> mineLoad(key: Any? = Unit, fetch: suspend () -> T): MineLoad<T> {
    // The holder is remembered without the key, so when the key changes the same holder is reused
    // and its old data stays in place until the new fetch finishes.
    val load = remember { MineLoad<T>() }
    // Bumping load.retry from any button restarts this effect. A key change (a new page number or
    // listing id) also cancels the running fetch and starts a fresh one.
    LaunchedEffect(key, load.retry) {
        load.loading = true
        // The previous error is cleared before fetching so that the loading state wins in
        // MineResult. An old error does not flash while a retry is in flight.
        load.error = null
        try {
            load.data = fetch()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen, or restarting the effect, is
            // not reported to the user as a failed load.
            throw e
        } catch (e: Exception) {
            load.error = mineRequestError(e)
        } finally {
            load.loading = false
        }
    }
    return load
}

@Composable
private fun <T> MineResult(load: MineLoad<T>, content: @Composable (T) -> Unit) {
    // Loading is checked first, so during a reload the existing data is hidden behind the loading
    // card. An error outranks data. If none of the three holds (for example before the first fetch
    // has started), nothing is drawn.
    when {
        load.loading -> MineCard { DorronexLoadingText("数据加载中") }
        load.error != null -> MineCard {
            Text("加载失败", style = DorronexType.cardTitle, color = warmInk)
            Text(load.error.orEmpty(), color = warmInk2)
            // Retry only increments the counter. mineLoad's effect picks up the change and runs
            // the same fetch again.
            TextButton(onClick = { load.retry++ }) { Text("再试一次") }
        }
        else -> load.data?.let { content(it) }
    }
}

@Composable
private fun SupportContent(
    model: PersonalCenterViewModel,
    onFeedback: () -> Unit,
    onOrders: () -> Unit,
) {
    val load = mineLoad { model.support() }
    MineResult(load) { card ->
        MineCard {
            Text("售后 · 意见反馈", style = DorronexType.cardTitle, color = warmInk)
            Text(card.contactHint, color = warmInk2)
            // wireCode is shown as received, with no mapping to a friendlier label.
            Text("入口状态：${card.mode.wireCode}", color = warmInk2)
            // Refreshing reuses the retry counter, so the whole support card switches to the
            // loading state until the new answer arrives.
            TextButton(onClick = { load.retry++ }) { Text("刷新入口状态") }
        }
    }
    // This card sits outside MineResult, so feedback and order links stay usable even while the
    // entry status is loading or has failed.
    MineCard {
        MineAction("提交意见反馈", onClick = onFeedback)
        TextButton(onClick = onOrders) { Text("查看可联系售后的订单") }
    }
}

@Composable
private fun SkillsContent(model: PersonalCenterViewModel) {
    val load = mineLoad { model.skills() }
    MineResult(load) { skills ->
        if (skills.isEmpty()) {
            MineCard {
                DorronexEmptyBlock(
                    title = "暂无服务技能字典",
                    hint = "管理员在后台添加技能后，这里才可供接单用户选择。",
                )
            }
        } else {
            val scope = rememberCoroutineScope()
            // The selection is keyed on the skills list. When a save writes the returned list into
            // load.data, the selection is rebuilt from each skill's server-side selected flag,
            // discarding any local toggles.
            val selected = remember(skills) {
                mutableStateOf(skills.filter { it.selected }.map { it.id }.toSet())
            }
            val saving = remember { mutableStateOf(false) }
            val error = remember { mutableStateOf<String?>(null) }
            MineCard {
                Text(
                    "作为接单方，选择你能交付的服务技能；买家只能从这些技能中选择。",
                    color = warmInk2,
                )
                skills.forEach { skill ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Toggling builds a new immutable set rather than mutating the old
                                // one, so the state write is seen and the checkboxes recompose.
                                // Example: with {2, 5} selected, tapping skill 5 gives {2}, and
                                // tapping skill 7 gives {2, 7}.
                                selected.value = if (skill.id in selected.value) {
                                    selected.value - skill.id
                                } else {
                                    selected.value + skill.id
                                }
                            }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onCheckedChange is null, so the checkbox only displays the state. The
                        // whole row's clickable handles the tap, which gives a larger target and
                        // avoids a double toggle.
                        Checkbox(
                            checked = skill.id in selected.value,
                            onCheckedChange = null,
                        )
                        Column(Modifier.weight(1f)) {
                            Text(skill.name ?: "服务技能", fontWeight = FontWeight.SemiBold)
                            skill.note?.let { Text(it, color = warmInk2) }
                        }
                    }
                }
                error.value?.let { Text(it, color = warmInk2) }
                MineAction(
                    "保存服务技能",
                    enabled = !saving.value,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The saving flag is set before launching so the button is disabled at once.
                    // The finally block clears it whether the request succeeds, fails or is
                    // cancelled.
                    saving.value = true
                    error.value = null
                    scope.launch {
                        try {
                            // The whole current selection is sent, not a diff. The returned list
                            // replaces the loaded data, which in turn resets the remembered
                            // selection.
                            load.data = model.saveSkills(selected.value)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            error.value = mineRequestError(e)
                        } finally {
                            saving.value = false
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FavoritesContent(
    model: PersonalCenterViewModel,
    onListing: (Long) -> Unit,
    onMarket: () -> Unit,
) {
    // The page number drives the load key, so changing it triggers a new fetch for that page.
    val page = remember { mutableIntStateOf(1) }
    val load = mineLoad(page.intValue) { model.favorites(page.intValue) }
    MineResult(load) { favs ->
        val scope = rememberCoroutineScope()
        // One busy flag covers every item's remove button and the pager, so only one removal can
        // run at a time and pages cannot change during it.
        val busy = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf<String?>(null) }
        // Errors from removal show in their own card above the list, separate from load errors,
        // which MineResult handles.
        error.value?.let {
            MineCard { Text(it, color = warmInk2) }
        }
        if (favs.list.isEmpty()) {
            MineCard {
                DorronexEmptyBlock(
                    title = "暂时没有收藏服务",
                    hint = "在服务详情页点收藏后，会舒舒服服躺在这里。",
                )
                MineAction("去大厅逛逛", onClick = onMarket)
            }
        }
        favs.list.forEach { listing ->
            MineCard {
                Text(listing.title, fontWeight = FontWeight.SemiBold)
                Text("${listing.categoryName} · ${listing.skillName}", color = warmInk2)
                Text(priceText(listing.priceCents, listing.unit), color = warmInk)
                MineAction(
                    "查看详情",
                    modifier = Modifier.fillMaxWidth(),
                ) { onListing(listing.id) }
                MineAction(
                    "取消收藏",
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The button is disabled before the request starts, and the error from any
                    // earlier removal is cleared.
                    busy.value = true
                    error.value = null
                    scope.launch {
                        try {
                            model.removeFavorite(listing.id)
                            // favs is the list captured when the button was drawn. If it held only
                            // this one item and the page is past the first, the previous page is
                            // fetched instead and the pager steps back to it. Example: removing
                            // the single item on page 3 requests favorites(2) and shows page 2.
                            // Otherwise the current page is fetched again.
                            load.data = if (favs.list.size == 1 && page.intValue > 1) {
                                model.favorites(page.intValue - 1).also { page.intValue-- }
                            } else {
                                model.favorites(page.intValue)
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            error.value = mineRequestError(e)
                        } finally {
                            busy.value = false
                        }
                    }
                }
            }
        }
        // The pager is drawn after the list, and while a removal is in flight both of its buttons
        // are disabled.
        MinePager(
            page = page.intValue,
            pageSize = favs.pageSize,
            total = favs.total,
            enabled = !busy.value,
        ) { page.intValue = it }
    }
}

@Composable
private fun DisputeContent(
    model: PersonalCenterViewModel,
    onOrders: () -> Unit,
    onOrder: (Long) -> Unit,
) {
    val page = remember { mutableIntStateOf(1) }
    val load = mineLoad(page.intValue) { model.disputes(page.intValue) }
    // The introduction and the link to orders are drawn before MineResult, so they appear whatever
    // state the dispute list is in.
    MineCard {
        Text("订单争议", style = DorronexType.cardTitle)
        Text(
            "在符合条件的订单详情中发起争议，平台将在处理期间冻结相关款项。",
            color = warmInk2,
        )
        MineAction("查看订单", onClick = onOrders)
    }
    MineResult(load) { disputes ->
        if (disputes.list.isEmpty()) {
            MineCard { DorronexEmptyBlock("暂无争议记录", "当前没有争议订单。") }
        }
        disputes.list.forEach { dispute ->
            MineCard { DisputeItem(dispute, onOrder) }
        }
        // No enabled argument is passed, so the pager stays active even while a page is loading;
        // MineResult shows the loading card in that case.
        MinePager(
            page = page.intValue,
            pageSize = disputes.pageSize,
            total = disputes.total,
        ) { page.intValue = it }
    }
}

@Composable
private fun MinePager(
    page: Int,
    pageSize: Int,
    total: Long,
    enabled: Boolean = true,
    onPageChange: (Int) -> Unit,
) {
    // The pager is hidden only when the first page already holds everything. Example: pageSize 20
    // with total 15 draws nothing on page 1.
    if (page == 1 && total <= pageSize) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { onPageChange(page - 1) }, enabled = enabled && page > 1) {
            Text("上一页")
        }
        Text("第 $page 页")
        // The next button stays enabled while the rows seen so far are fewer than the total.
        // Example: pageSize 20 and total 45 enable it on pages 1 and 2 (20 and 40 are less than
        // 45) and disable it on page 3 (60). pageSize is widened to Long so the product is
        // compared with the Long total without Int overflow.
        TextButton(
            onClick = { onPageChange(page + 1) },
            enabled = enabled && page * pageSize.toLong() < total,
        ) { Text("下一页") }
    }
}

@Composable
private fun AddressesContent(model: PersonalCenterViewModel) {
    val load = mineLoad { model.addresses() }
    MineResult(load) { addresses ->
        val editorOpen = remember { mutableStateOf(false) }
        // A null value means the editor is creating a new address. A non-null value is the address
        // being edited.
        val editing = remember { mutableStateOf<SavedAddress?>(null) }
        if (addresses.isEmpty()) {
            MineCard { DorronexEmptyBlock("暂未保存地址", "新增线下服务地址后，下单时可直接选择。") }
        }
        addresses.forEach { address ->
            MineCard {
                Text(address.contactName, fontWeight = FontWeight.SemiBold)
                // Province and city are shown as raw codes joined by a hyphen, matching the code
                // fields in the editor.
                Text("${address.contactPhone} · ${address.provinceCode}-${address.cityCode}")
                Text(address.detailAddress, color = warmInk2)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    if (address.isDefault) {
                        Text(
                            "默认地址",
                            color = warmTealInk,
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        Spacer(Modifier.weight(1f))
                    }
                    TextButton(
                        onClick = {
                            editing.value = address
                            editorOpen.value = true
                        },
                    ) { Text("编辑") }
                }
            }
        }
        MineAction("新增地址") {
            // editing is cleared before opening, so a new address never starts from the last
            // edited one.
            editing.value = null
            editorOpen.value = true
        }
        if (editorOpen.value) {
            // Passing addresses.isEmpty() means the first address is pre-checked as the default.
            // Whatever list the save or delete returns replaces the loaded list, and the sheet
            // then closes.
            AddressEditor(editing.value, addresses.isEmpty(), model, { editorOpen.value = false }) { updated ->
                load.data = updated
                editorOpen.value = false
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddressEditor(
    address: SavedAddress?,
    isDefault: Boolean,
    model: PersonalCenterViewModel,
    onDismiss: () -> Unit,
    onSaved: (List<SavedAddress>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The draft is keyed on the address, so opening the sheet for a different address starts from
    // that address. A new address starts from AddressDraft with only the default flag given.
    val draft = remember(address) {
        mutableStateOf(address?.draft() ?: AddressDraft(isDefault = isDefault))
    }
    val saving = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Save and delete share this helper, and its early return on saving stops a second request
    // while one is in flight. Success hands the server's list to onSaved; failure leaves the sheet
    // open with the message.
    fun submit(action: suspend () -> List<SavedAddress>) {
        if (saving.value) return
        saving.value = true
        error.value = null
        scope.launch {
            try {
                onSaved(action())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = mineRequestError(e)
            } finally {
                saving.value = false
            }
        }
    }
    // Dismissing the sheet is ignored while a request runs, so the callback cannot close the
    // editor in the middle of a save or delete.
    ModalBottomSheet(
        onDismissRequest = { if (!saving.value) onDismiss() },
        containerColor = warmBase,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(if (address == null) "新增地址" else "编辑地址", fontWeight = FontWeight.SemiBold)
            // Each field is disabled during a request, so the draft cannot change while it is
            // being sent.
            AddressField("联系人", draft.value.name, 32, !saving.value) {
                draft.value = draft.value.copy(name = it)
            }
            AddressField("联系电话", draft.value.phone, 20, !saving.value) {
                // AddressField trims to 20 characters first, then non-digits are removed. Pasted
                // input like "138-0000" becomes "1380000".
                draft.value = draft.value.copy(phone = it.filter(Char::isDigit))
            }
            AddressField("省份代码", draft.value.province, 16, !saving.value) {
                draft.value = draft.value.copy(province = it)
            }
            AddressField("城市代码", draft.value.city, 16, !saving.value) {
                draft.value = draft.value.copy(city = it)
            }
            AddressField("区县代码", draft.value.area.orEmpty(), 16, !saving.value) {
                // A blank district is stored as null rather than as an empty string.
                draft.value = draft.value.copy(area = it.ifBlank { null })
            }
            AddressField("详细地址", draft.value.detail, 80, !saving.value) {
                draft.value = draft.value.copy(detail = it)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = draft.value.isDefault,
                    onCheckedChange = {
                        draft.value = draft.value.copy(isDefault = it)
                    },
                    enabled = !saving.value,
                )
                Text("设为默认地址")
            }
            error.value?.let {
                Text(
                    it,
                    color = warmInk2,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            MineAction(
                if (address == null) "创建地址" else "保存地址",
                enabled = !saving.value,
                modifier = Modifier.fillMaxWidth(),
            ) { submit { model.saveAddress(address?.id, draft.value) } }
            if (address != null) {
                TextButton(
                    onClick = { deleting.value = true },
                    enabled = !saving.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("删除地址") }
            }
        }
    }
    // The confirm dialog is drawn outside the sheet. Confirming closes it first and then sends the
    // delete through submit, so it too is blocked while a save is running.
    if (deleting.value && address != null) {
        AlertDialog(
            onDismissRequest = { deleting.value = false },
            confirmButton = {
                TextButton(onClick = {
                    deleting.value = false
                    submit { model.removeAddress(address.id) }
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { deleting.value = false }) { Text("取消") }
            },
            title = { Text("删除这个常用地址？") },
        )
    }
}

@Composable
private fun AddressField(
    label: String,
    value: String,
    maxLength: Int,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
) {
    // Input longer than maxLength is cut to its first maxLength characters instead of being
    // rejected. A paste that is too long keeps its beginning.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.take(maxLength)) },
        enabled = enabled,
        singleLine = true,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
    )
}

/** 收藏状态从后端读取；切换请求进行中时禁用按钮。 */
@Composable
fun ListingFavoriteAction(id: Long, model: PersonalCenterViewModel = hiltViewModel()) {
    val load = mineLoad(id) { model.favorite(id) }
    val scope = rememberCoroutineScope()
    // busy and error are keyed on the id, so switching to another listing resets them along with
    // the reload.
    val busy = remember(id) { mutableStateOf(false) }
    val error = remember(id) { mutableStateOf<String?>(null) }
    val favored = load.data
    when {
        // Unlike MineResult, error is checked before loading here. A failed status shows a retry
        // button, and while loading nothing is drawn at all.
        load.error != null -> TextButton(onClick = { load.retry++ }) { Text("收藏状态不可用") }
        load.loading -> Unit
        favored != null -> TextButton(
            enabled = !busy.value,
            onClick = {
                busy.value = true
                error.value = null
                scope.launch {
                    try {
                        // After a successful toggle the new state is set locally from which call
                        // was made, with no refetch. Example: a favored listing calls
                        // removeFavorite and becomes false.
                        load.data = if (favored) {
                            model.removeFavorite(id)
                            false
                        } else {
                            model.addFavorite(id)
                            true
                        }
                        load.error = null
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A failed toggle leaves load.data unchanged, so the button keeps its old
                        // label and the message shows below it.
                        error.value = mineRequestError(e)
                    } finally {
                        busy.value = false
                    }
                }
            },
        ) { Text(if (favored) "取消收藏" else "收藏服务") }
    }
    error.value?.let { Text(it, color = warmInk2) }
}
