/*
 * Shows the signed-in user's wallet ledger as a paged, filterable list, fetching pages through the
 * view model's repository. Clicking a filter chip changes `dir` and clears the list, and that
 * change re-runs the `LaunchedEffect`, which loads page 0. The "load more" button appends the next
 * page. All list state lives in remembered Compose state. Each load cancels the previous job and
 * carries a request token, so only the newest request writes results, errors or the loading flag.
 */
package com.jf.chaincall.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jf.chaincall.data.net.WalletLedgerItem
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.components.EmptyState
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.Money
import com.jf.chaincall.util.WalletLedgerText

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Each pair holds the direction value sent to `walletLedger` and the chip label. A null value
 * means no direction filter, and it matches the initial `dir`, so the first chip starts selected.
 */
private val FILTERS = listOf<Pair<String?, String>>(
    null to "全部",
    "IN" to "收入",
    "OUT" to "支出",
)

/**
 * Used both as the requested page size and, through `page`, as the unit of pagination.
 */
private const val PAGE_SIZE = 20

@Composable
fun WalletLedgerScreen(
    vm: AppViewModel,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
) {
    val repository = vm.repository()
    val scope = rememberCoroutineScope()

    var dir by remember { mutableStateOf<String?>(null) }
    var items by remember { mutableStateOf<List<WalletLedgerItem>>(emptyList()) }
    var total by remember { mutableLongStateOf(0L) }
    // Index of the next page to request, not of the last page loaded. After the first successful
    // load it is 1.
    var page by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }

    // Held in a plain state holder so `load` can cancel the running job without depending on
    // recomposition.
    val loadJob = remember { mutableStateOf<Job?>(null) }
    var reqId by remember { mutableIntStateOf(0) }

    // With `reset` true, fetches page 0 and replaces `items`. Otherwise it fetches page `page` and
    // appends to `items`. For example, with 20 items loaded and `page` 1, it requests page 1, and
    // on success `items` grows to 40 and `page` becomes 2.
    fun load(reset: Boolean) {
        // Cancelling here covers a filter change during a "load more". Without it, a page for the
        // old direction could still be running against the new list.
        loadJob.value?.cancel()
        // Read once before launching, so the request uses the filter that was active when `load`
        // was called.
        val currentDir = dir
        val next = if (reset) 0 else page
        // 只有最新一次请求的结果才会写回状态
        val token = reqId + 1
        reqId = token
        loadJob.value = scope.launch {
            loading = true
            try {
                val data = repository.walletLedger(next, PAGE_SIZE, currentDir)
                // Cancellation only takes effect at a suspension point, so a superseded request
                // can still reach this line. The token check stops it from overwriting newer
                // state.
                if (token != reqId) return@launch
                items = if (reset) data.content else items + data.content
                total = data.totalElements
                page = next + 1
            } catch (e: Exception) {
                // A cancelled request also lands here, as a `CancellationException`. Its token is
                // already stale, so no message is shown for it.
                if (token == reqId) vm.notify(e.toUserMessage("加载失败"))
            } finally {
                // A stale request leaves `loading` alone, because the newer request sets and
                // clears it itself.
                if (token == reqId) loading = false
            }
        }
    }

    // Keyed on `dir`, so it runs on first composition and again after every filter change. Its
    // `load` call replaces the job started for the previous filter.
    LaunchedEffect(dir) {
        load(reset = true)
    }

    TechScaffoldBg {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(contentPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                CcTopBar("资金流水", onBack = onBack)
            }
            item {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FILTERS.forEach { (value, label) ->
                        val active = dir == value
                        Text(
                            text = label,
                            color = if (active) CcColors.card else CcColors.text,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier
                                .background(
                                    color = if (active) CcColors.primary else CcColors.card,
                                    shape = RoundedCornerShape(999.dp),
                                )
                                .clickable {
                                    // Re-clicking the active chip does nothing. For a new
                                    // direction, the list, total and page counter are cleared
                                    // first, so rows from the old filter are not kept while the
                                    // effect reloads page 0.
                                    if (dir != value) {
                                        dir = value
                                        items = emptyList()
                                        total = 0L
                                        page = 0
                                    }
                                }
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                        )
                    }
                }
            }
            // Shown only when nothing is loaded and no request is in flight. It can also show
            // after a failed load.
            if (items.isEmpty() && !loading) {
                item {
                    EmptyState("暂无流水记录")
                }
            }
            // A row with a null `id` is keyed by its `hashCode` instead.
            items(items, key = { it.id ?: it.hashCode().toLong() }) { row ->
                LedgerRow(item = row)
            }
            // The button stays visible while fewer rows are loaded than the server-reported
            // `totalElements`. With 40 of 45 loaded it shows, and once all 45 are loaded it
            // disappears.
            if (items.size.toLong() < total) {
                item {
                    OutlinedButton(
                        onClick = {
                            load(reset = false)
                        },
                        enabled = !loading,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(if (loading) "加载中…" else "加载更多")
                    }
                }
            }
        }
    }
}

/**
 * Renders one ledger entry. The left column holds the business-type title, an optional remark and
 * the creation time. The right column holds the signed amount, coloured by direction, and the
 * balance after the change.
 */
@Composable
private fun LedgerRow(item: WalletLedgerItem) {
    val income = WalletLedgerText.isIncome(item.changeDir)
    val title = WalletLedgerText.bizName(item.bizType)
    val remark = item.remark?.trim().orEmpty()
    TechCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = CcColors.text, fontWeight = FontWeight.SemiBold)
                // A remark that is blank after trimming, or that only repeats the title, is not
                // shown.
                if (remark.isNotEmpty() && remark != title) {
                    Text(
                        remark,
                        color = CcColors.textMuted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // A missing creation time renders as an empty line, so the row layout keeps the
                // same shape.
                Text(
                    item.createdTime ?: "",
                    color = CcColors.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    WalletLedgerText.signedAmount(item.changeDir, item.changeAmt),
                    color = if (income) CcColors.success else CcColors.danger,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "可用 ${Money.yuan(item.balanceAfter)}",
                    color = CcColors.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
