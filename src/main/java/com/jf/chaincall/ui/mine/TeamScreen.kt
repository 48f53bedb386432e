/*
 * Shows a team overview: it loads a team summary from the view model's repository when first
 * composed and again when the refresh button is tapped, then shows today's counts and fee in a KPI
 * card above a list of team levels. The remembered `summary` and `loading` states are shared
 * between `reload` and the layout. `loading` is true for the length of each reload and disables
 * the button meanwhile. Level rows come from `levelRows`, which prefers the server's rows and
 * otherwise builds zero-count placeholders. Tapping a row passes its level number to
 * `onOpenLevel`.
 */
package com.jf.chaincall.ui.mine

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jf.chaincall.data.net.TeamLevelStat
import com.jf.chaincall.data.net.TeamSummary
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.components.EmptyState
import com.jf.chaincall.ui.components.KpiItem
import com.jf.chaincall.ui.components.KpiRow
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.Money

import kotlinx.coroutines.launch

/**
 * Until a load succeeds, `summary` is null, so each count shows 0 and the fee is whatever
 * `Money.yuan` returns for null.
 */
@Composable
fun TeamScreen(
    vm: AppViewModel,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onOpenLevel: (Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val repository = vm.repository()
    // This is set only when a load succeeds, so a failed refresh keeps the previous summary on
    // screen.
    var summary by remember { mutableStateOf<TeamSummary?>(null) }
    var loading by remember { mutableStateOf(false) }

    // Errors are reported through `vm.notify` instead of being rethrown, and `finally` clears
    // `loading` on success and failure alike, so the button can never stay disabled.
    suspend fun reload() {
        loading = true
        try {
            summary = repository.teamSummary()
        } catch (e: Exception) {
            vm.notify(e.toUserMessage())
        } finally {
            loading = false
        }
    }

    // The `Unit` key makes this first load run once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { reload() }
    // Recomputed on every recomposition from the current `summary`, so a refresh updates the list
    // without extra state.
    val levelRows = summary.levelRows()

    TechScaffoldBg {
        Column(
            Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            CcTopBar(title = "我的团队", onBack = onBack) {
                // Disabling the button while `loading` is true stops it from starting a second
                // reload while one is still running, including the initial one.
                OutlinedButton(onClick = { scope.launch { reload() } }, enabled = !loading) {
                    Text(if (loading) "刷新中" else "刷新")
                }
            }

            TechCard(accentTop = true) {
                Text("今日团队战报", color = CcColors.text, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                KpiRow(
                    listOf(
                        KpiItem("直邀", (summary?.memberCnt ?: 0L).toString()),
                        KpiItem("完毕", (summary?.todayCompletedCnt ?: 0L).toString()),
                        KpiItem("通过", (summary?.todayApprovedClaimCnt ?: 0L).toString()),
                        KpiItem("佣金", Money.yuan(summary?.todayApprovedSelfFee)),
                    )
                )
            }

            Spacer(Modifier.height(12.dp))
            Text("团队级别", color = CcColors.text, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // This happens when no server row has a positive level and `levelCnt` is null, zero or
            // negative.
            if (levelRows.isEmpty()) {
                EmptyState("暂无团队级别", "后台未启用分润层级")
            } else {
                LevelCard {
                    levelRows.forEachIndexed { index, stat ->
                        if (index > 0) HorizontalDivider(color = CcColors.border)
                        // Each row reports its own level, not its list index, so a gap in server
                        // levels still opens the right level.
                        LevelRow(stat.level, stat.memberCnt) { onOpenLevel(stat.level) }
                    }
                }
            }
        }
    }
}

@Composable
private fun LevelRow(level: Int, memberCnt: Long, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(teamLevelName(level), color = CcColors.text, fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${memberCnt}人", color = CcColors.textMuted)
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = CcColors.textMuted)
        }
    }
}

/**
 * Index 0 is never read by `teamLevelName`, because its ranges start at 1.
 */
private val levelDigits = arrayOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")

/**
 * For example, 3 takes the word at index 3, and 13 takes the word for ten followed by
 * `levelDigits[3]`. Values of 0 or less and values above 20 fall through to the plain Arabic
 * number followed by the level suffix.
 */
fun teamLevelName(level: Int): String = when {
    level in 1..9 -> "${levelDigits[level]}级"
    level == 10 -> "十级"
    level in 11..19 -> "十${levelDigits[level - 10]}级"
    level == 20 -> "二十级"
    else -> "${level}级"
}

// Without server level rows, fall back to empty rows for 1..levelCnt.
private fun TeamSummary?.levelRows(): List<TeamLevelStat> {
    // Rows with a level of 0 or less are dropped, and the rest are sorted ascending but not
    // deduplicated. For example, with no usable server rows and `levelCnt` = 3, the result is
    // levels 1, 2 and 3, each with `memberCnt` 0.
    val fromServer = this?.levels.orEmpty()
        .filter { it.level > 0 }
        .sortedBy { it.level }
    if (fromServer.isNotEmpty()) return fromServer
    val max = this?.levelCnt ?: 0
    return if (max <= 0) emptyList() else (1..max).map { TeamLevelStat(level = it, memberCnt = 0L) }
}

/**
 * The content goes inside a `Column`, so level rows stack vertically inside one bordered card.
 */
@Composable
private fun LevelCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = CcColors.card),
        border = BorderStroke(1.dp, CcColors.hairline),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) { Column(content = content) }
}
