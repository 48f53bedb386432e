/*
 * Shows the order-records screen: a day filter, a call/SMS tab switch, a fee-claim card above the
 * call list, and dialogs for call details, SMS details and creating a claim. OrderScreen keeps
 * every list, its total, its next page index and its loading flag in remembered state, and fills
 * them through the repository in a coroutine scope tied to the composition. reload() fetches page
 * 0 of calls, claims and SMS records in that order. It runs when the day changes, on
 * pull-to-refresh, and after a claim is created or resubmitted. The load-more functions append
 * later pages, and a generation counter stops answers to superseded call and SMS requests from
 * overwriting newer lists. The private composables only render what they are given and report taps
 * through callbacks.
 */
package com.jf.chaincall.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jf.chaincall.data.net.CallRecordItem
import com.jf.chaincall.data.net.ClaimItem
import com.jf.chaincall.data.net.SmsSendRecord
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.CallRecordDetailDialog
import com.jf.chaincall.ui.components.EmptyState
import com.jf.chaincall.ui.components.StatusTag
import com.jf.chaincall.ui.components.StatusTone
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.components.claimStatusTone
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.FollowUpLabels
import com.jf.chaincall.util.OrderDay
import com.jf.chaincall.util.OutboundLine

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Maps the three known claim status codes to labels and shows "-" for null. Any other code is
 * shown exactly as received.
 */
private fun claimStatusText(s: String?): String =
    when (s) {
        "PENDING" -> "待审核"
        "APPROVED" -> "已通过"
        "REJECTED" -> "已驳回"
        null -> "-"
        else -> s
    }

/**
 * Lower-cases the status first, so "SENT" and "sent" both give Success. "sending" and "assigned"
 * share the Warning tone, and null or any unmatched status falls to Neutral.
 */
private fun smsTaskTone(status: String?): StatusTone =
    when (status?.lowercase()) {
        "sent" -> StatusTone.Success
        "failed" -> StatusTone.Danger
        "sending" -> StatusTone.Warning
        "assigned" -> StatusTone.Warning
        else -> StatusTone.Neutral
    }

/**
 * Two equal-width chips, each labelled with the total that OrderScreen last loaded for its list. A
 * tap only reports the chosen tab; the caller owns the selection.
 */
@Composable
private fun RecordTabBar(
    tab: OrderTab,
    callTotal: Long,
    smsTotal: Long,
    onSelect: (OrderTab) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TabChip(
            label = "通话 $callTotal", selected = tab == OrderTab.CALL,
            modifier = Modifier.weight(1f),
        ) { onSelect(OrderTab.CALL) }
        TabChip(
            label = "短信 $smsTotal", selected = tab == OrderTab.SMS,
            modifier = Modifier.weight(1f),
        ) { onSelect(OrderTab.SMS) }
    }
}

/**
 * The 999.dp corner radius exceeds half the chip height, so the background draws as a pill.
 * Selection swaps the colors: the selected chip is filled with primary and its text uses the card
 * color. Because clickable wraps the padding, the tap area covers the whole pill.
 */
@Composable
private fun TabChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val c = CcColors
    Text(
        label,
        modifier =
            modifier.fillMaxWidth()
                .background(
                    if (selected) c.primary else c.card,
                    RoundedCornerShape(999.dp),
                )
                .clickable(onClick = onClick)
                .padding(vertical = 10.dp),
        color = if (selected) c.card else c.text,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}

/**
 * Renders the claim pages already loaded and fetches nothing itself. Create, resubmit and
 * load-more are reported through callbacks. busy is set by OrderScreen while a create or resubmit
 * request runs, and it disables all three actions.
 */
@Composable
private fun ClaimsCard(
    claims: List<ClaimItem>,
    claimTotal: Long,
    claimLoading: Boolean,
    busy: Boolean,
    onCreate: () -> Unit,
    onLoadMore: () -> Unit,
    onResubmit: (Long) -> Unit,
) {
    TechCard(Modifier, true) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("费用申报", color = CcColors.text, style = MaterialTheme.typography.titleMedium)
            OutlinedButton(onClick = onCreate, enabled = !busy) { Text("新建申报") }
        }
        Text(
            "共 $claimTotal 条（接通完毕可申报；驳回可重提）",
            color = CcColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        if (claims.isEmpty()) {
            EmptyState("暂无申报单", "接通完毕后可在此申报费用")
        } else {
            // Dividers go between rows only, never above the first.
            claims.forEachIndexed { index, item ->
                if (index > 0) HorizontalDivider(color = CcColors.border)
                Column(Modifier.padding(vertical = 10.dp)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "#${item.id} · ${item.bizTypeName ?: "-"}",
                            color = CcColors.text,
                            fontWeight = FontWeight.SemiBold,
                        )
                        StatusTag(claimStatusText(item.status), claimStatusTone(item.status))
                    }
                    // Null amounts print as 0.00 and each value is formatted to two decimals. For
                    // example, totalAmount 12.5 with selfFee null gives "金额 ¥12.50（本人 0.00）".
                    Text(
                        "金额 ¥${"%.2f".format(item.totalAmount ?: 0.0)}（本人 ${"%.2f".format(item.selfFee ?: 0.0)}）",
                        color = CcColors.textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (!item.auditRemark.isNullOrBlank()) {
                        Text(
                            "审核意见：${item.auditRemark}",
                            color = CcColors.danger,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Resubmit is offered only for REJECTED claims that have an id, because
                    // onResubmit needs that id.
                    if (item.status == "REJECTED" && item.id != null) {
                        TextButton(onClick = { onResubmit(item.id) }, enabled = !busy) { Text("重新提交") }
                    }
                }
            }
            // The server total drives pagination. With claimTotal 45 and 40 loaded the button
            // stays; once 45 are loaded it disappears. While a page loads the button stays visible
            // but disabled.
            if (claims.size < claimTotal) {
                OutlinedButton(
                    onClick = onLoadMore,
                    enabled = !claimLoading && !busy,
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                ) { Text(if (claimLoading) "加载中..." else "加载更多") }
            }
        }
    }
}

/**
 * Compact SMS row, internal rather than private so it can be called elsewhere in the module. A tap
 * anywhere on the row, padding included, calls onClick.
 */
@Composable
internal fun SmsRecordRow(record: SmsSendRecord, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${record.mobileMasked ?: "-"} · ${record.bizTypeName ?: "-"}",
                modifier = Modifier.weight(1f),
                color = CcColors.text,
                fontWeight = FontWeight.SemiBold,
            )
            StatusTag(FollowUpLabels.smsTaskStatus(record.status), smsTaskTone(record.status))
        }
        Text(
            OutboundLine.text(record.fromMobile, record.fromSimSlot),
            color = CcColors.text,
            style = MaterialTheme.typography.bodySmall,
        )
        // Content is cut to two lines with an ellipsis; SmsRecordDetailDialog shows the full text.
        if (!record.content.isNullOrBlank()) {
            Text(
                record.content,
                color = CcColors.text,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        val settle = FollowUpLabels.smsSettleText(record.settleStatus)
        val commission = record.commissionAmount?.takeIf { it > 0.0 }?.let { "佣金 ¥${"%.2f".format(it)}" }
        // Takes the first non-null of finishedAt, sentAt and createdTime. A blank but non-null
        // value still wins and is then dropped below, so no time shows in that case.
        val time = record.finishedAt ?: record.sentAt ?: record.createdTime
        // Missing parts are skipped rather than left as gaps. With no settle text, commission 3.0
        // and a time T, the line reads "佣金 ¥3.00 · T". A commission of 0 or less is omitted, and
        // if all three parts are missing the line is not drawn.
        val meta = listOfNotNull(settle, commission, time?.takeIf { it.isNotBlank() })
        if (meta.isNotEmpty()) {
            Text(
                meta.joinToString(" · "),
                color = CcColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Full view of one SMS record in a scrollable dialog. It uses the same status label, tone and time
 * choice as SmsRecordRow, and its only action closes it.
 */
@Composable
private fun SmsRecordDetailDialog(row: SmsSendRecord, onDismiss: () -> Unit) {
    val settle = FollowUpLabels.smsSettleText(row.settleStatus)
    val time = row.finishedAt ?: row.sentAt ?: row.createdTime
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("短信详情") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "${row.mobileMasked ?: "-"} · ${row.bizTypeName ?: "-"}",
                    color = CcColors.text,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    OutboundLine.text(row.fromMobile, row.fromSimSlot),
                    color = CcColors.text,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(4.dp))
                StatusTag(FollowUpLabels.smsTaskStatus(row.status), smsTaskTone(row.status))
                if (!time.isNullOrBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(time, color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
                }
                // The elvis branch runs only when there is no positive commission: Text returns
                // Unit, so this let never yields null. With commission 2.5 and settle S the line
                // shows "佣金 ¥2.50 · S"; without commission it shows just S; with neither, nothing
                // is shown.
                row.commissionAmount?.takeIf { it > 0.0 }?.let { amount ->
                    Text(
                        "佣金 ¥${"%.2f".format(amount)}${settle?.let { " · $it" } ?: ""}",
                        color = CcColors.textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } ?: settle?.let {
                    Text(it, color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
                }
                if (!row.failReason.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "失败原因：${row.failReason}",
                        color = CcColors.danger,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Null content shows as an empty line, and unlike the list row the text is not
                // truncated here.
                Text(row.content ?: "", color = CcColors.text, style = MaterialTheme.typography.bodyMedium)
            }
        },
    )
}

/**
 * Page size shared by calls, SMS records and claims. Page indexes start at 0, so after the first
 * page the next index is 1.
 */
private const val PAGE_SIZE = 20

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun OrderScreen(vm: AppViewModel, contentPadding: PaddingValues) {
    val repo = vm.repository()
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf(OrderTab.CALL) }
    var day by remember { mutableStateOf<OrderDay>(OrderDay.All) }
    var items by remember { mutableStateOf<List<CallRecordItem>>(emptyList()) }
    var total by remember { mutableStateOf(0L) }
    // callPage, smsPage and claimPage hold the index of the next page to request, not the last one
    // loaded.
    var callPage by remember { mutableIntStateOf(0) }
    var callLoading by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var detailCall by remember { mutableStateOf<CallRecordItem?>(null) }
    var smsItems by remember { mutableStateOf<List<SmsSendRecord>>(emptyList()) }
    var smsTotal by remember { mutableStateOf(0L) }
    var smsPage by remember { mutableIntStateOf(0) }
    var smsLoading by remember { mutableStateOf(false) }
    var detailSms by remember { mutableStateOf<SmsSendRecord?>(null) }
    var claims by remember { mutableStateOf<List<ClaimItem>>(emptyList()) }
    var claimTotal by remember { mutableStateOf(0L) }
    var claimPage by remember { mutableIntStateOf(0) }
    var claimLoading by remember { mutableStateOf(false) }
    var showCreate by remember { mutableStateOf(false) }
    // busy is true while a claim create or resubmit request runs. It blocks the create dialog's
    // dismissal and the buttons that could start another request.
    var busy by remember { mutableStateOf(false) }
    /** reload 代次：防切换日期后慢响应覆盖最新。 */
    var listRequest by remember { mutableIntStateOf(0) }

    // Returns the Job so pull-to-refresh can wait for the whole reload. The range and token are
    // captured before launching, so the requests use the day at call time and later checks compare
    // against this reload's generation.
    fun reload(): Job {
        val range = day.range()
        // Bumping the generation here also makes any in-flight loadMoreCalls or loadMoreSms
        // discard its page when it arrives.
        val token = ++listRequest
        return scope.launch {
            runCatching {
                repo.callRecords(page = 0, size = PAGE_SIZE, from = range?.first, to = range?.second)
            }.onSuccess { p ->
                if (token == listRequest) {
                    items = p.content
                    total = p.totalElements
                    callPage = 1
                }
            }.onFailure { if (token == listRequest) vm.notify(it.toUserMessage("加载通话失败")) }
            // Claims are not filtered by day, and their result is applied without a generation
            // check. Every reload, even a superseded one, writes the claim list and toggles
            // claimLoading.
            claimLoading = true
            runCatching {
                repo.claims(page = 0, size = PAGE_SIZE)
            }.onSuccess { cp ->
                claims = cp.content
                claimTotal = cp.totalElements
                claimPage = 1
            }.onFailure { vm.notify(it.toUserMessage("加载申报失败")) }
            claimLoading = false
            // A superseded reload stops here, before the SMS request, and leaves SMS loading to
            // the newer reload.
            if (token != listRequest) return@launch
            smsLoading = true
            runCatching {
                repo.smsRecords(page = 0, size = PAGE_SIZE, from = range?.first, to = range?.second)
            }.onSuccess { sp ->
                if (token == listRequest) {
                    smsItems = sp.content
                    smsTotal = sp.totalElements
                    smsPage = 1
                }
            }.onFailure { if (token == listRequest) vm.notify(it.toUserMessage("加载短信记录失败")) }
            // Only the current generation clears smsLoading; when this reload is stale, the flag
            // is left for the newer reload to manage.
            if (token == listRequest) smsLoading = false
        }
    }

    // Appends the page at callPage for the current day. For example, with total 45: after reload
    // there are 20 items and callPage is 1. This call loads page 1 to reach 40 with callPage 2,
    // then page 2 brings 45 and the guard returns.
    fun loadMoreCalls() {
        if (callLoading || items.size >= total) return
        val range = day.range()
        // A page is applied only while no reload has started since, as in reload().
        val token = listRequest
        callLoading = true
        scope.launch {
            runCatching {
                repo.callRecords(page = callPage, size = PAGE_SIZE, from = range?.first, to = range?.second)
            }.onSuccess { p ->
                if (token != listRequest) return@onSuccess
                items = items + p.content
                total = p.totalElements
                callPage += 1
            }.onFailure { if (token == listRequest) vm.notify(it.toUserMessage("加载通话失败")) }
            // callLoading is cleared even when the page was discarded, so the button works again
            // after a reload.
            callLoading = false
        }
    }

    // Same scheme as loadMoreCalls, except smsLoading is cleared only while the generation is
    // still current, because reload also drives that flag.
    fun loadMoreSms() {
        if (smsLoading || smsItems.size >= smsTotal) return
        val range = day.range()
        val token = listRequest
        smsLoading = true
        scope.launch {
            runCatching {
                repo.smsRecords(page = smsPage, size = PAGE_SIZE, from = range?.first, to = range?.second)
            }.onSuccess { p ->
                if (token != listRequest) return@onSuccess
                smsItems = smsItems + p.content
                smsTotal = p.totalElements
                smsPage += 1
            }.onFailure { if (token == listRequest) vm.notify(it.toUserMessage("加载短信记录失败")) }
            if (token == listRequest) smsLoading = false
        }
    }

    // Claims have no day filter and no generation token, so a page is appended whenever it
    // arrives. claimLoading is shared with reload, so the guard also blocks loading more while
    // reload fetches claims.
    fun loadMoreClaims() {
        if (claimLoading || claims.size >= claimTotal) return
        claimLoading = true
        scope.launch {
            runCatching {
                repo.claims(page = claimPage, size = PAGE_SIZE)
            }.onSuccess { cp ->
                claims = claims + cp.content
                claimTotal = cp.totalElements
                claimPage += 1
            }.onFailure { vm.notify(it.toUserMessage("加载申报失败")) }
            claimLoading = false
        }
    }

    // Runs on first composition and on every change of day. reload launches in the screen's own
    // scope, so a restarted effect does not cancel the older request; the generation check inside
    // reload deals with it instead.
    LaunchedEffect(day) { reload() }

    TechScaffoldBg {
        // refreshing stays true until reload's Job finishes, including its claim and SMS steps.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { scope.launch { refreshing = true; reload().join(); refreshing = false } },
            modifier = Modifier.fillMaxSize().padding(contentPadding),
        ) {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("报单记录", color = CcColors.text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        // Picking the day already selected leaves day unchanged, so no reload
                        // starts.
                        OrderDayBar(day) { d -> if (d != day) day = d }
                        // Tab：通话 / 短信
                        RecordTabBar(tab, total, smsTotal) { tab = it }
                    }
                }

                // The claims card and call list appear only on the call tab; the SMS tab shows
                // just the SMS list.
                when (tab) {
                    OrderTab.CALL -> {
                        item {
                            ClaimsCard(
                                claims = claims,
                                claimTotal = claimTotal,
                                claimLoading = claimLoading,
                                busy = busy,
                                onCreate = { showCreate = true },
                                onResubmit = { id ->
                                    busy = true
                                    scope.launch {
                                        // After a successful resubmit the lists are reloaded so
                                        // the claim shows its new status; the reload is not
                                        // awaited. busy is cleared whether the request succeeded
                                        // or failed.
                                        runCatching { repo.resubmitClaim(id = id) }.onSuccess {
                                            vm.notify("重新提交成功")
                                            reload()
                                        }.onFailure { vm.notify(it.toUserMessage("重新提交失败")) }
                                        busy = false
                                    }
                                },
                                onLoadMore = { loadMoreClaims() },
                            )
                        }
                        // While no call is loaded, the empty state reads as loading only if
                        // callLoading is set.
                        if (items.isEmpty()) {
                            item { EmptyState(if (callLoading) "加载中..." else "暂无通话记录") }
                        } else {
                            item {
                                TechCard(modifier = Modifier.fillMaxWidth()) {
                                    // All loaded rows are drawn inside one lazy item, so every row
                                    // is composed at once as the list grows.
                                    items.forEachIndexed { index, row ->
                                        if (index > 0) HorizontalDivider(color = CcColors.border)
                                        CallRecordRow(row) { detailCall = row }
                                    }
                                    // Load-more is shown while fewer rows than total are loaded,
                                    // and it is disabled while busy.
                                    if (items.size < total) {
                                        OutlinedButton(
                                            onClick = { loadMoreCalls() },
                                            enabled = !callLoading && !busy,
                                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                                        ) { Text(if (callLoading) "加载中..." else "加载更多") }
                                    }
                                }
                            }
                        }
                    }
                    OrderTab.SMS -> {
                        // smsLoading is set by reload's SMS step, so an empty list shows the
                        // loading text during that fetch.
                        if (smsItems.isEmpty()) {
                            item { EmptyState(if (smsLoading) "加载中..." else "暂无短信记录") }
                        } else {
                            item {
                                TechCard(modifier = Modifier.fillMaxWidth()) {
                                    smsItems.forEachIndexed { index, row ->
                                        if (index > 0) HorizontalDivider(color = CcColors.border)
                                        SmsRecordRow(row) { detailSms = row }
                                    }
                                    if (smsItems.size < smsTotal) {
                                        OutlinedButton(
                                            onClick = { loadMoreSms() },
                                            enabled = !smsLoading && !busy,
                                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                                        ) { Text(if (smsLoading) "加载中..." else "加载更多") }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Recomputed only when claims change; the ids come from the claim pages loaded so far.
    val claimedCallIds = remember(claims) { claims.mapNotNull { it.callRecordId }.toSet() }
    // Offers loaded calls with result 4, a non-null id that is not already claimed, and
    // companyConfirm other than 2. Calls on pages not yet loaded never appear.
    val claimable = remember(items, claimedCallIds) {
        items.filter { it.result == 4 && it.id != null && it.id !in claimedCallIds && it.companyConfirm != 2 }
    }
    if (showCreate) {
        // Dismissal, by outside tap or by the close button, is blocked while busy, so the dialog
        // stays open until a create request ends.
        AlertDialog(
            onDismissRequest = { if (!busy) showCreate = false },
            confirmButton = { TextButton(onClick = { showCreate = false }, enabled = !busy) { Text("关闭") } },
            title = { Text("新建申报") },
            text = {
                Column {
                    Text("选择一通「接通完毕」且尚未申报的通话：", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    if (claimable.isEmpty()) {
                        Text("暂无可申报通话（需接通完毕且未申报）")
                    } else {
                        claimable.forEach { row ->
                            OutlinedButton(
                                onClick = {
                                    val callId = row.id
                                    if (callId != null) {
                                        busy = true
                                        scope.launch {
                                            // On success the dialog closes and a reload refreshes
                                            // the claims, which also drops this call from
                                            // claimable. On failure the dialog stays open for
                                            // another try.
                                            runCatching { repo.createClaim(callRecordId = callId) }.onSuccess {
                                                vm.notify("申报已提交")
                                                showCreate = false
                                                reload()
                                            }.onFailure { vm.notify(it.toUserMessage("申报失败")) }
                                            busy = false
                                        }
                                    }
                                },
                                enabled = !busy,
                                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            ) {
                                // Each missing field prints as "-".
                                Text("#${row.id ?: "-"} · ${row.bizTypeName ?: "-"} · ${row.mobileMasked ?: "-"} · ${row.createdTime ?: "-"}", maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            },
        )
    }

    // A tapped row stores its record here; the dialog shows until it is dismissed, which clears
    // that record.
    detailSms?.let { r -> SmsRecordDetailDialog(r) { detailSms = null } }
    detailCall?.let { r -> CallRecordDetailDialog(vm, r) { detailCall = null } }
}
