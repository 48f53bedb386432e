package com.jf.chaincall.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jf.chaincall.data.net.CallRecordItem
import com.jf.chaincall.ui.theme.CcColors

/**
 * 通话质检结论一行：质检状态 · 平台自动审核 · 平台备注。没有状态也没有备注时不显示。
 */
@Composable
fun CallQcLine(record: CallRecordItem) {
    val status = record.qcStatus?.uppercase()
    val remark = record.platformQcRemark
    if (status.isNullOrBlank() && remark.isNullOrBlank()) return
    val (label, color) = when (status) {
        "PASSED", "PASS", "APPROVED" -> "质检通过" to CcColors.success
        "REJECTED", "REJECT", "FAILED" -> "质检驳回" to CcColors.danger
        "PENDING", "AUDITING" -> "质检中" to CcColors.warning
        null, "" -> null to CcColors.textMuted
        else -> "质检：${record.qcStatus}" to CcColors.textMuted
    }
    val line = listOfNotNull(
        label,
        if (record.platformQcAuto == 1) "平台自动审核" else null,
        remark?.takeIf { it.isNotBlank() }?.let { "备注：$it" },
    ).joinToString(" · ")
    Text(line, color = color, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 2.dp))
}
