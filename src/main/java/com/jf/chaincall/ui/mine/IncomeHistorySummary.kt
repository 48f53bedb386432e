/*
 * Shows the settled-income card with a label, the total amount in bold, and a caption giving the
 * order count. A null data still renders the card.
 */
package com.jf.chaincall.ui.mine

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.jf.chaincall.data.net.IncomeHistory
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.Money

// 收益汇总卡片：累计已结算金额与笔数。
@Composable
internal fun IncomeHistorySummary(data: IncomeHistory?) {
    TechCard(accentTop = true) {
        Text("累计已结算", color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
        Text(
            text = Money.yuan(data?.totalAmt),
            color = CcColors.text,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        // The count falls back to 0 when data or totalCnt is null. For example, a null data reads
        // "共 0 笔".
        Text(
            text = "共 ${data?.totalCnt ?: 0} 笔 · 只含已入账且本人佣金大于 0 的订单",
            color = CcColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
