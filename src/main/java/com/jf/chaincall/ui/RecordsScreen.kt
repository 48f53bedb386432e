/*
 * Compose screens that page through this device's call notes and the user's withdrawal records,
 * plus a dialog showing one call note in detail. Each list screen keeps its rows, server total,
 * next page index and loading flag in remembered state. Each fills that state from the repository
 * through a local load lambda, PAGE_SIZE rows at a time, and shows a load-more button while fewer
 * rows than the total have arrived. The call-note screen also filters by day and keeps a request
 * token so only the newest fetch writes its results. Tapping a call card opens
 * CallRecordDetailDialog, which fetches its own SMS and feedback data.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jf.chaincall.data.net.CallFeedbackItem
import com.jf.chaincall.data.net.CallRecordItem
import com.jf.chaincall.data.net.FollowUpSmsView
import com.jf.chaincall.data.net.WithdrawRecordItem
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.ui.components.CallQcLine
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.components.FeedbackForm
import com.jf.chaincall.ui.components.FeedbackList
import com.jf.chaincall.ui.components.FollowUpSmsSummary
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.CallResultLabels
import com.jf.chaincall.util.OrderDay
import com.jf.chaincall.util.OutboundLine
import kotlinx.coroutines.launch

// 本机通话小记 + 提现记录子页。
private const val PAGE_SIZE = 20

/**
 * Remembered holders survive recomposition but start fresh when the screen leaves composition, so
 * returning to it refetches page 0 through the LaunchedEffect below.
 */
@Composable
fun CallRecordsScreen(vm: AppViewModel, contentPadding: PaddingValues, onBack: () -> Unit) {
    val repo = vm.repository()
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf<List<CallRecordItem>>(emptyList()) }
    val total = remember { mutableLongStateOf(0L) }
    // Zero-based index of the next page to request; a successful fetch of page p sets it to p + 1,
    // so it is 1 after the first load.
    val page = remember { mutableIntStateOf(0) }
    // Guards appends against overlapping requests; a reset load ignores it so that a filter change
    // is never dropped.
    val loading = remember { mutableStateOf(false) }
    // 日期筛选：切换后由 LaunchedEffect 重置分页并重拉。
    val day = remember { mutableStateOf<OrderDay>(OrderDay.All) }
    // 计数器：仅最新一次请求/重置的分页合入，过期响应丢弃。
    val token = remember { mutableIntStateOf(0) }
    // 点小记 → 详情弹窗（质检/附带短信/反馈）。
    val detail = remember { mutableStateOf<CallRecordItem?>(null) }

    // With reset true, load requests page 0 and replaces rows; with false, it requests
    // page.intValue and appends. Example: the page-2 fetch runs with token 3 and the user picks
    // Today, so a reset runs with token 4 for page 0; when the token-3 response lands, 3 != 4, so
    // rows, total, page and loading stay as token 4 leaves them.
    @Suppress("NAME_SHADOWING") val load: (Boolean) -> Unit = { reset ->
        if (!loading.value || reset) {
            // A null range sends both date bounds to the repository as null.
            val r = day.value.range()
            // The token is bumped synchronously, before launching, so any later call or response
            // check sees the new value at once.
            val t = token.intValue + 1
            token.intValue = t
            // The page is captured here, so a reset always asks for 0 even if page still holds a
            // later index.
            val p = if (reset) 0 else page.intValue
            scope.launch {
                loading.value = true
                // Any exception from callRecords goes to onFailure instead of escaping the
                // coroutine.
                runCatching { repo.callRecords(p, PAGE_SIZE, r?.first, r?.second) }
                    .onSuccess {
                        // Only the response of the latest request may touch the list, total or
                        // page index.
                        if (t == token.intValue) {
                            rows.value = if (reset) it.content else rows.value + it.content
                            total.longValue = it.totalElements
                            page.intValue = p + 1
                        }
                    }
                    .onFailure { if (t == token.intValue) vm.notify(it.toUserMessage("加载失败")) }
                // Only the latest request clears loading, so a stale response finishing first
                // cannot re-enable the button while the newer fetch is still running.
                if (t == token.intValue) loading.value = false
            }
        }
    }
    // 首屏及切换日期筛选时重拉。
    LaunchedEffect(day.value) { load(true) }

    // 小记详情弹窗；短信与反馈在弹窗内各自拉取。
    detail.value?.let { r ->
        CallRecordDetailDialog(vm, r, onDismiss = { detail.value = null })
    }

    TechScaffoldBg {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(contentPadding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            // 标题条 + 返回 + 总数。
            CcTopBar("本机通话小记", onBack = onBack) {
                Text("共 ${total.longValue} 条", color = CcColors.textMuted, fontSize = 11.sp)
            }
        }
        // 日期筛选胶囊（切换重置分页 + 重拉）。
        item { DayFilterRow(day.value) { day.value = it } }
        // The empty card needs both no rows and no load running, so the first fetch shows a blank
        // list instead of a premature "no records"; during a reset the old rows stay until
        // replaced.
        if (rows.value.isEmpty() && !loading.value) {
            item { EmptyRecordCard() }
        } else {
            // Items are keyed by record id, or by the item's hashCode widened to Long when id is
            // null.
            items(rows.value, key = { it.id ?: it.hashCode().toLong() }) { r ->
                Card(
                    onClick = { detail.value = r },   // 点卡片 → 详情（质检/短信/反馈）
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = CcColors.card),
                    shape = MaterialTheme.shapes.large,
                ) {
                    Column(Modifier.fillMaxWidth().padding(12.dp)) {
                        // 第一行：号码 + 结果 + 外呼线路
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                r.mobileMasked ?: "-",
                                fontWeight = FontWeight.SemiBold, color = CcColors.text,
                                modifier = Modifier.weight(1f),
                            )
                            // Result code picks the label colour: 4 success, 2 warning, 3
                            // secondary; any other value, including null, is muted.
                            val tone = when (r.result) {
                                4 -> CcColors.success
                                2 -> CcColors.warning
                                3 -> CcColors.secondary
                                else -> CcColors.textMuted
                            }
                            Text(CallResultLabels.resultText(r.result), color = tone, style = MaterialTheme.typography.labelMedium)
                            Spacer(Modifier.width(8.dp))
                            // Outbound line text is built from the caller number and SIM slot and
                            // cut to one ellipsized line so it cannot push the result label off
                            // the row.
                            Text(
                                OutboundLine.text(r.fromMobile, r.fromSimSlot),
                                color = CcColors.textMuted,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // 第二行：通话时长 + 时间（次要色）
                        Text(
                            "通话 ${r.talkSeconds ?: 0}s · ${r.createdTime ?: ""}",
                            style = MaterialTheme.typography.labelSmall,
                            color = CcColors.textMuted,
                        )
                        // 行内质检结论。
                        CallQcLine(r)
                    }
                }
            }
        }
        // 仅数量少于总数时出「加载更多」
        if (rows.value.size.toLong() < total.longValue) {
            // Example: total 45 with 40 rows after two pages shows the button; the third page
            // brings 45 rows and the button disappears.
            item {
                Button(
                    onClick = { load(false) }, enabled = !loading.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (loading.value) "加载中..." else "加载更多") }
            }
        }
    }
    }
}

/**
 * 通话小记详情弹窗：摘要 + 附带短信 + 我的反馈（打开时自行拉取）。记录无 id 时不显示。
 */
@Composable
fun CallRecordDetailDialog(vm: AppViewModel, record: CallRecordItem, onDismiss: () -> Unit) {
    val repo = vm.repository()
    val scope = rememberCoroutineScope()
    // A record without id renders nothing: no fetch, no dialog.
    val recordId = record.id ?: return
    val sms = remember { mutableStateOf<FollowUpSmsView?>(null) }
    val smsLoading = remember { mutableStateOf(true) }
    val feedbacks = remember { mutableStateOf<List<CallFeedbackItem>>(emptyList()) }
    val submitting = remember { mutableStateOf(false) }

    // Keyed on the record id; SMS is fetched before feedback, one after the other. Either failure
    // is swallowed: SMS becomes null and feedback an empty list, with no message shown.
    LaunchedEffect(recordId) {
        sms.value = runCatching { repo.followUpSms(recordId) }.getOrNull()
        // Cleared whether or not the SMS fetch succeeded, so the summary stops showing its loading
        // state either way.
        smsLoading.value = false
        feedbacks.value = runCatching { repo.feedbacks(recordId) }.getOrDefault(emptyList())
    }
    // Outside taps and the close button both call onDismiss, which the list screen uses to clear
    // its detail state.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("通话小记详情") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Summary line: masked number, result label and talk seconds, with "-" and 0 for
                // missing values.
                Text(
                    "${record.mobileMasked ?: "-"} · ${CallResultLabels.resultText(record.result)} · 通话${record.talkSeconds ?: 0}s",
                    color = CcColors.text, style = MaterialTheme.typography.bodyMedium,
                )
                // 外呼线路。
                Text(
                    OutboundLine.text(record.fromMobile, record.fromSimSlot),
                    color = CcColors.text,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(record.createdTime ?: "", color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
                // 质检结论。
                CallQcLine(record)

                Spacer(Modifier.height(12.dp))
                // 附带短信（只读展示）
                Text("附带短信", color = CcColors.text, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // The summary receives the nullable SMS together with the loading flag, so null
                // means either "still loading" or "none / failed".
                FollowUpSmsSummary(sms.value, smsLoading.value)

                Spacer(Modifier.height(12.dp))
                // 我的反馈（按通话记录拉取；有结果的记录可提交新反馈）
                Text("我的反馈", color = CcColors.text, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                FeedbackList(feedbacks.value)
                // The feedback form appears only for records with a non-null result.
                if (record.result != null) {
                    Spacer(Modifier.height(8.dp))
                    // submitting is set before launching so the form sees it as busy immediately.
                    FeedbackForm(
                        submitting = submitting.value,
                        onSubmit = { cat, txt, done ->
                            submitting.value = true
                            scope.launch {
                                runCatching { repo.submitFeedback(recordId, cat, txt) }
                                    .onSuccess {
                                        // The returned feedback is put in front of the list,
                                        // newest first, without refetching.
                                        feedbacks.value = listOf(it) + feedbacks.value
                                        vm.notify("反馈已提交，将陪你复盘")
                                        // done is called only on success.
                                        done()
                                    }
                                    .onFailure { vm.notify(it.toUserMessage("提交失败")) }
                                // Reset after success and failure alike, re-enabling the form.
                                submitting.value = false
                            }
                        },
                    )
                }
            }
        },
    )
}

/** 提现记录分页（独立页）。 */
@Composable
fun WithdrawRecordsScreen(vm: AppViewModel, contentPadding: PaddingValues, onBack: () -> Unit) {
    val repo = vm.repository()
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf<List<WithdrawRecordItem>>(emptyList()) }
    val total = remember { mutableLongStateOf(0L) }
    val page = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(false) }

    // Unlike the call-note load there is no token or filter: loading is set before launching, and
    // a reset does not bypass it, so any call, reset included, is skipped while a fetch runs.
    @Suppress("NAME_SHADOWING") val load: (Boolean) -> Unit = { reset ->
        if (!loading.value) {
            loading.value = true
            scope.launch {
                // Here the page index is read inside the coroutine rather than before launching.
                val p = if (reset) 0 else page.intValue
                runCatching { repo.withdrawRecords(p, PAGE_SIZE) }
                    .onSuccess {
                        rows.value = if (reset) it.content else rows.value + it.content
                        total.longValue = it.totalElements
                        page.intValue = p + 1
                    }
                    .onFailure { vm.notify(it.toUserMessage("加载失败")) }
                // Cleared after success and failure alike, so the load-more button becomes usable
                // again.
                loading.value = false
            }
        }
    }
    // Runs once, on first composition, for page 0.
    LaunchedEffect(Unit) { load(true) }

    TechScaffoldBg {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(contentPadding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            // 标题条 + 返回 + 总数。
            CcTopBar("提现记录", onBack = onBack) {
                Text("共 ${total.longValue} 条", color = CcColors.textMuted, fontSize = 11.sp)
            }
        }
        if (rows.value.isEmpty() && !loading.value) {
            item { EmptyRecordCard() }   // 空态卡片
        } else {
            items(rows.value, key = { it.id ?: it.hashCode().toLong() }) { r ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = CcColors.card),
                    shape = MaterialTheme.shapes.large,
                ) {
                    // Withdrawal cards have no click action; their body comes from
                    // WithdrawRecordCardContent.
                    Column(Modifier.fillMaxWidth().padding(12.dp)) { WithdrawRecordCardContent(r) }
                }
            }
        }
        if (rows.value.size.toLong() < total.longValue) {
            item {
                Button(onClick = { load(false) }, enabled = !loading.value, modifier = Modifier.fillMaxWidth()) {
                    Text(if (loading.value) "加载中..." else "加载更多")
                }
            }
        }
    }
    }
}

/** 通话小记 / 提现记录两页共用的空态卡片。 */
@Composable
private fun EmptyRecordCard() {
    // Used when a list has no rows and no load is running.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = CcColors.card),
        shape = MaterialTheme.shapes.large,
    ) {
        Text(
            "暂无记录",
            modifier = Modifier.padding(16.dp),
            color = CcColors.textMuted,
        )
    }
}

/**
 * 日期筛选胶囊行。点胶囊回调 [onSelect]，由调用方据此重置分页 + 重拉。
 */
@Composable
private fun DayFilterRow(sel: OrderDay, onSelect: (OrderDay) -> Unit) {
    // Horizontal scroll keeps every pill reachable on narrow screens.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Exactly three fixed choices; the selected pill is found by equality with sel.
        listOf(OrderDay.All, OrderDay.Today, OrderDay.Yesterday).forEach { d ->
            DayOutlinedPill(d.label(), sel == d) { onSelect(d) }
        }
    }
    // This spacer adds 8dp below the row, on top of the list's own item spacing.
    Spacer(Modifier.height(8.dp))
}

/** 胶囊：选中=深底金边金字，未选=半透底灰字，全角圆。 */
@Composable
private fun DayOutlinedPill(label: String, selected: Boolean, onClick: () -> Unit) {
    // Both states share the same border colour; selection shows only through the full-opacity
    // background and the semibold secondary-coloured text.
    Box(
        modifier = Modifier
            .clip(MaterialTheme.shapes.extraLarge)
            .background(if (selected) CcColors.pageBg else CcColors.pageBg.copy(alpha = 0.5f))
            .border(
                1.dp,
                CcColors.border,
                MaterialTheme.shapes.extraLarge,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Text(
            label,
            color = if (selected) CcColors.secondary else CcColors.textMuted,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
