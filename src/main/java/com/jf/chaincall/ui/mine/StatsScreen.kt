/*
 * Shows the user's statistics for today and lets them reload it. On first composition a
 * LaunchedEffect calls reload(), which fetches a WorkbenchSummary from the view model's repository
 * into remembered state. The refresh button runs the same reload() in the screen's coroutine
 * scope. SummaryKpis renders whatever summary is currently held, so nothing is fetched there. A
 * failed load reports the error through vm.notify and leaves the last loaded summary in place.
 */
package com.jf.chaincall.ui.mine

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jf.chaincall.data.net.WorkbenchSummary
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.components.KpiItem
import com.jf.chaincall.ui.components.KpiRow
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.Money

import kotlinx.coroutines.launch

/**
 * 「今日统计」— 展示 repository.summary() 返回的“个人战报”，可手动刷新。
 */
@Composable
fun StatsScreen(vm: AppViewModel, contentPadding: PaddingValues, onBack: () -> Unit, onHistory: () -> Unit) {
    val scope = rememberCoroutineScope()
    val repository = vm.repository()
    // Stays null until the first successful load; while null, SummaryKpis shows 0 for every count
    // and passes null to Money.yuan.
    var summary by remember { mutableStateOf<WorkbenchSummary?>(null) }
    var loading by remember { mutableStateOf(false) }

    // Both the initial effect and the refresh button use this one function, so loading and error
    // handling behave the same for each.
    suspend fun reload() {
        loading = true
        try {
            summary = repository.summary()
        } catch (error: Exception) {
            vm.notify(error.toUserMessage())
        } finally {
            // Runs on success and failure alike; without it a failed load would leave the refresh
            // button disabled.
            loading = false
        }
    }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    TechScaffoldBg {
        Column(Modifier.fillMaxSize().padding(contentPadding).padding(16.dp)) {
            CcTopBar("今日统计", onBack)

            TechCard(accentTop = true) {
                Text("个人战报", color = CcColors.text, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                SummaryKpis(summary)
                Spacer(Modifier.height(8.dp))
                Text(
                    "收益按今天已入账、且本人佣金大于 0 的订单合计",
                    color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall,
                )
            }

            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = onHistory, modifier = Modifier.fillMaxWidth()) { Text("历史记录") }
            Spacer(Modifier.height(8.dp))
            // Disabled while any reload is running, including the first one, so taps cannot start
            // overlapping fetches.
            OutlinedButton(onClick = { scope.launch { reload() } }, modifier = Modifier.fillMaxWidth(), enabled = !loading) {
                Text(if (loading) "刷新中…" else "刷新")
            }
        }
    }
}

/** 今日数据：外呼 / 接通 / 完毕 / 收益与挂机明细（今日统计页与首页工作台共用）。 */
@Composable
internal fun SummaryKpis(summary: WorkbenchSummary?) {
    // Each count falls back to 0 when summary is null, so all four items have a value before data
    // arrives.
    KpiRow(
        listOf(
            KpiItem("外呼", "${summary?.totalCnt ?: 0}"),
            KpiItem("接通", "${summary?.answeredCnt ?: 0}"),
            KpiItem("完毕", "${summary?.completedCnt ?: 0}"),
            KpiItem("收益", Money.yuan(summary?.settledIncome)),
        ),
    )
    Spacer(Modifier.height(12.dp))
    // The hang-up breakdown uses the same 0 fallback as the counts above.
    Text(
        "挂机 ${summary?.hangupCnt ?: 0} · 未接 ${summary?.noAnswerCnt ?: 0} · 接通挂机 ${summary?.answeredHangupCnt ?: 0}",
        color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall,
    )
}
