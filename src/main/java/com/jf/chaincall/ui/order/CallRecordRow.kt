/*
 * Renders one call record as a tappable block: a header row with the masked number and a result
 * tag, then the SMS tag, outbound line, talk time with company confirmation, QC line and optional
 * creation time. It holds no state; every value is read from the given item, and taps go only to
 * onClick.
 */
package com.jf.chaincall.ui.order

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jf.chaincall.data.net.CallRecordItem
import com.jf.chaincall.ui.components.AttachedSmsTag
import com.jf.chaincall.ui.components.CallQcLine
import com.jf.chaincall.ui.components.StatusTag
import com.jf.chaincall.ui.components.callResultTone
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.CallResultLabels
import com.jf.chaincall.util.OutboundLine

@Composable
internal fun CallRecordRow(item: CallRecordItem, onClick: () -> Unit) {
    // clickable comes before padding, so the vertical padding is part of the tap area.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null masked number is shown as "-".
            Text(
                text = item.mobileMasked ?: "-",
                color = CcColors.text,
                // tabular figures keep the masked numbers aligned
                style = MaterialTheme.typography.titleMedium.copy(fontFeatureSettings = "tnum"),
            )
            // Label and tone both come from item.result, so the tag's text and colour reflect the
            // same result.
            StatusTag(
                CallResultLabels.resultText(item.result),
                callResultTone(item.result),
            )
        }
        AttachedSmsTag(item.smsStatus)
        Spacer(Modifier.height(4.dp))
        Text(
            text = OutboundLine.text(item.fromMobile, item.fromSimSlot),
            color = CcColors.text,
            style = MaterialTheme.typography.bodySmall,
        )
        // A null talkSeconds prints as 0, giving "通话 0s · …"; the confirmation text depends on
        // both result and companyConfirm.
        Text(
            text = "通话 ${item.talkSeconds ?: 0}s · 企业确认：${CallResultLabels.confirmText(item.result, item.companyConfirm)}",
            color = CcColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        CallQcLine(item)
        // A null or blank time skips this Text entirely instead of leaving an empty line.
        if (!item.createdTime.isNullOrBlank()) {
            Text(
                text = item.createdTime,
                color = CcColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
