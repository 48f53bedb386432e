/*
 * Lays out the body of one call-record card as rows in a column: the masked number with a result
 * tag, the outbound line, the talk time, the attached SMS status, and the company confirmation
 * with its creation time, followed by a QC line. The class is itself a composable ColumnScope
 * lambda, so an instance can be passed wherever card content is expected. Its invoke reads only
 * from the captured record.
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
import com.jf.chaincall.data.net.CallRecordItem
import com.jf.chaincall.ui.components.AttachedSmsTag
import com.jf.chaincall.ui.components.CallQcLine
import com.jf.chaincall.ui.components.StatusTag
import com.jf.chaincall.ui.components.callResultTone
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.CallResultLabels
import com.jf.chaincall.util.OutboundLine

private class CallRecordCardContent(
    private val r: CallRecordItem,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) {
        // 号码 + 结果
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // A null masked number shows "-", so SpaceBetween still keeps the status tag at the
            // right edge.
            Text(
                r.mobileMasked ?: "-",
                color = CcColors.text,
                fontWeight = FontWeight.Bold,
            )
            // The label text and the tone both come from the same result value, which keeps the
            // label and its colour in step.
            StatusTag(CallResultLabels.resultText(r.result), callResultTone(r.result))
        }
        Text(
            OutboundLine.text(r.fromMobile, r.fromSimSlot),
            color = CcColors.text,
            style = MaterialTheme.typography.bodySmall,
        )
        // A null talk time prints as 0, for example "通话0s".
        Text(
            "通话${r.talkSeconds ?: 0}s",
            color = CcColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        // 关联短信状态
        AttachedSmsTag(r.smsStatus)
        // 企业确认 + 时间
        Text(
            "企业确认：${CallResultLabels.confirmText(r.companyConfirm)}  ${r.createdTime ?: ""}",
            color = CcColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        CallQcLine(r)
    }
}
