/*
 * Renders probe results into the caller's Column: a placeholder when there are no attempts,
 * otherwise a summary and detail line per attempt, then an overall verdict derived from that same
 * attempt list.
 */
package com.jf.chaincall.ui.probe

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jf.chaincall.probe.ProbeReport
import com.jf.chaincall.probe.ProbeUiState
import com.jf.chaincall.ui.theme.CcColors

/** 结果区：每个姿势的判定 + 自动挂断实测 + 最终初判与方案建议。 */
@Composable
internal fun ColumnScope.ProbeResultContent(state: State<ProbeUiState>) {
    // Reading state.value here makes this composable recompose whenever the probe state changes.
    state.value.let { ui ->
        if (ui.attempts.isEmpty()) {
            Text("还没跑过", color = CcColors.textMuted)
        } else {
            // Sorting by scenario code keeps the listing order fixed regardless of the order
            // attempts were recorded, and a null autoHangupOk prints as "-".
            ui.attempts.sortedBy { it.scenario.code }.forEach { a ->
                Text(
                    "${a.scenario.code}　${a.outcome.label}　${a.detectSeconds}s　自动挂断 ${a.autoHangupOk ?: "-"}",
                    color = CcColors.text,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(a.detail, color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(6.dp))
            }
            // This is reached only with at least one attempt, so ProbeReport.verdict is never
            // called with an empty list here.
            val verdict = ProbeReport.verdict(ui.attempts)
            Text("初判：${verdict.label}", color = CcColors.primary, fontWeight = FontWeight.Bold)
            Text(verdict.advice, color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
