/*
 * Lays out one withdrawal record inside a column, with missing text fields replaced by fallbacks
 * instead of left empty. Every amount goes through Money.yuan. The status text and colour both
 * come from the record's status through withdrawStatusLabel and withdrawStatusTone, so they always
 * match.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.jf.chaincall.data.net.WithdrawRecordItem
import com.jf.chaincall.ui.components.StatusTag
import com.jf.chaincall.ui.components.withdrawStatusLabel
import com.jf.chaincall.ui.components.withdrawStatusTone
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.Money

/** 提现记录卡片内容：单号与状态、金额、到账与手续费、账户与时间、失败原因。 */
@Composable
internal fun ColumnScope.WithdrawRecordCardContent(r: WithdrawRecordItem) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // A null or blank orderNo shows the fixed label instead. Weight 1 with one line lets
            // the number fill the space left of the status tag.
            Text(
                r.orderNo?.takeIf { it.isNotBlank() } ?: "提现",
                color = CcColors.text, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f), maxLines = 1
            )
            StatusTag(withdrawStatusLabel(r.status), withdrawStatusTone(r.status))
        }
        Text(Money.yuan(r.amount), color = CcColors.text, fontWeight = FontWeight.Bold)
        Text(
            "到账 ${Money.yuan(r.realAmount)}  手续费 ${Money.yuan(r.fee)}",
            color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall
        )
        // The account name falls back from accountExtra to channelName to "-". Only the last four
        // characters of accountNo are shown, so "6222000012345678" shows "5678", and a shorter
        // number shows whole. A missing createdTime leaves that part empty.
        Text(
            "${r.accountExtra ?: r.channelName ?: "-"} 尾号 ${r.accountNo?.takeLast(4) ?: "-"}  ${r.createdTime ?: ""}",
            color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall
        )
        // The failure line is added only when failReason is non-blank, in the danger colour.
        r.failReason?.takeIf { it.isNotBlank() }?.let {
            Text("原因：$it", color = CcColors.danger, style = MaterialTheme.typography.bodySmall)
        }
}
