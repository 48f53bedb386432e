/*
 * Two Compose screens for settled income: a list of days loaded once from the repository, and a
 * detail list for one day that reloads whenever the day changes. Each screen fetches inside a
 * LaunchedEffect, reports failures through vm.notify with a fallback message, and renders into a
 * LazyColumn on the shared background. Tapping a day row passes its raw day string to onDay. That
 * same string is the input IncomeDayScreen expects, and dayLabel turns it into a relative heading.
 */
package com.jf.chaincall.ui.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jf.chaincall.data.net.IncomeDay
import com.jf.chaincall.data.net.IncomeDetail
import com.jf.chaincall.data.net.IncomeHistory
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.components.EmptyState
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.Money
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Month and day without leading zeros, so the fifth of March renders as 3月5日.
 */
private val DAY_LABEL = DateTimeFormatter.ofPattern("M月d日")

/** 按日查询页：展示每天的金额与笔数。 */
@Composable
fun IncomeHistoryScreen(
    vm: AppViewModel,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onDay: (String) -> Unit,
) {
    val repo = vm.repository()
    // Null means the request is still pending or has failed; the summary card receives that null
    // as-is.
    var history by remember { mutableStateOf<IncomeHistory?>(null) }
    // Keyed on Unit, so the fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            history = repo.incomeHistory()
        } catch (e: Exception) {
            vm.notify(e.toUserMessage("加载收益失败"))
        }
    }

    // Copied into a local val so the null check below can smart-cast the delegated state.
    val data = history

    TechScaffoldBg {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(contentPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { CcTopBar("历史记录", onBack) }
            item { IncomeHistorySummary(data) }
            val days = data?.days.orEmpty()
            // The hint needs a non-null result with zero days, so nothing is shown while loading
            // or after a failed load.
            if (data != null && days.isEmpty()) {
                item { IncomeEmptyHint() }
            }
            // Rows are keyed by their day string; rows without a day fall back to their hash code
            // as the key.
            items(
                items = days,
                key = { it.day ?: it.hashCode().toString() },
            ) { item -> IncomeDayRow(day = item, onClick = { item.day?.let(onDay) }) }
        }
    }
}

@Composable
internal fun IncomeDayRow(day: IncomeDay, onClick: () -> Unit) {
    TechCard(
        modifier = Modifier.clickable(enabled = !day.day.isNullOrBlank(), onClick = onClick),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(dayLabel(day.day), color = CcColors.text, fontWeight = FontWeight.SemiBold)
                Text(
                    "${day.count} 笔",
                    color = CcColors.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(Money.yuan(day.amount), color = CcColors.success, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** 某天明细页。 */
@Composable
fun IncomeDayScreen(
    vm: AppViewModel,
    day: String,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
) {
    val repo = vm.repository()
    // Kept as a MutableState object instead of a delegate so IncomeDayTotal can read .value itself
    // and recompose when the list arrives.
    val details = remember { mutableStateOf<List<IncomeDetail>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    // Keyed on day, so passing a different day cancels the running fetch and starts a new one.
    LaunchedEffect(day) {
        try {
            details.value = repo.incomeDetails(day)
        } catch (e: Exception) {
            vm.notify(e.toUserMessage("加载明细失败"))
        } finally {
            // Set in finally, so a failed load also counts as loaded and then shows the empty hint
            // below the error message.
            loaded = true
        }
    }

    TechScaffoldBg {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(contentPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { CcTopBar(dayLabel(day), onBack) }
            item { IncomeDayTotal(details = details) }
            // Gated on loaded so the empty hint does not flash before the first response.
            if (loaded && details.value.isEmpty()) {
                item {
                    IncomeEmptyHint()
                }
            }
            items(
                items = details.value,
                key = { it.id ?: it.hashCode().toLong() },
            ) { item ->
                TechCard(modifier = Modifier) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // A detail without a scene label is titled 任务.
                            Text(item.sceneLabel ?: "任务", color = CcColors.text, fontWeight = FontWeight.SemiBold)
                            Text(
                                incomeDetailMeta(item),
                                color = CcColors.textMuted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Text(Money.yuan(item.amount), color = CcColors.success, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/** 当日合计：金额与笔数。 */
@Composable
private fun IncomeDayTotal(details: MutableState<List<IncomeDetail>>) {
    TechCard(accentTop = true) {
        Text("当日合计", color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
        Text(
            Money.yuan(details.value.sumOf { it.amount }),
            color = CcColors.text,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text("共 ${details.value.size} 笔", color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Both screens use this hint for an empty result.
 */
@Composable
private fun IncomeEmptyHint() = EmptyState("暂无已结算收益")

/** 明细副行：业务类型 · 结算时间，缺的项不显示。 */
private fun incomeDetailMeta(item: IncomeDetail): String =
    listOfNotNull(item.bizTypeName, item.settledTime).filter { it.isNotBlank() }.joinToString(" · ")

/** 把接口里 yyyy-MM-dd 的「天」换成「今天 / 昨天 / M月d日」展示；解析失败就原样返回。 */
internal fun dayLabel(day: String?): String {
    // Without a day string, the generic heading 收益明细 is used.
    if (day.isNullOrBlank()) return "收益明细"
    // LocalDate.parse expects ISO yyyy-MM-dd; any other text is returned unchanged instead of
    // throwing.
    val date = runCatching { LocalDate.parse(day) }.getOrNull() ?: return day
    // Uses the device clock and default zone, so today and yesterday follow local time.
    val today = LocalDate.now()
    val md = date.format(DAY_LABEL)
    // Matched by date equality: the current date gets a 今天 prefix, the day before gets 昨天, and all
    // others get the bare month and day.
    return when (date) {
        today -> "今天 $md"
        today.minusDays(1) -> "昨天 $md"
        else -> md
    }
}
