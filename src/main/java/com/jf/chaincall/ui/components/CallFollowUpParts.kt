/*
 * Renders the follow-up section of a call: a status tag for an attached SMS, a summary of that SMS
 * with its send countdown, a list of feedback entries, and a form for new feedback. Text labels
 * come from FollowUpLabels, and colors come from CcColors and StatusTone. The form keeps its own
 * category and text state. On submit it passes both to the caller's onSubmit along with a callback
 * that clears the text, so the text is cleared only when the caller runs that callback.
 */
package com.jf.chaincall.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jf.chaincall.data.net.CallFeedbackItem
import com.jf.chaincall.data.net.FollowUpSmsView
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.FollowUpLabels

@Composable
fun AttachedSmsTag(status: String?) {
    // Draws nothing when FollowUpLabels has no mark for the status, so the tone mapping below only
    // matters for statuses that have a mark.
    val mark = FollowUpLabels.attachedSmsMark(status) ?: return
    // Any other status, including null, falls back to the Info tone.
    val tone = when (status) {
        "PENDING" -> StatusTone.Warning
        "SENT" -> StatusTone.Success
        "EXPIRED", "FAILED" -> StatusTone.Danger
        else -> StatusTone.Info
    }
    StatusTag(mark, tone, modifier = Modifier.padding(top = 4.dp))
}

@Composable
fun FollowUpSmsSummary(view: FollowUpSmsView?, loading: Boolean) {
    // Loading is checked before view, so the loading line replaces any view passed in while
    // loading is true; a null view after loading ends is shown as a failed load.
    if (loading) {
        Text("加载中…", color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
        return
    }
    if (view == null) {
        Text("短信信息加载失败", color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
        return
    }
    // A null logId means no SMS is attached to this call; the view's reason is shown if present,
    // otherwise a default line.
    if (view.logId == null) {
        Text(
            view.reason ?: "本通没有附带短信",
            color = CcColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    Column {
        // The settlement label is appended only for sent messages; for "SENT" the line reads the
        // status label, a dot, then the settleStatus label.
        val status = "状态：" + FollowUpLabels.smsStatus(view.sendStatus) +
            if (view.sendStatus == "SENT") " · " + FollowUpLabels.settleStatus(view.settleStatus) else ""
        Text(
            status,
            color = if (view.sendStatus == "SENT") CcColors.success else CcColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(4.dp))
        Text(view.content ?: "", color = CcColors.text, style = MaterialTheme.typography.bodyMedium)
        val remain = view.remainSeconds
        // The countdown splits seconds into minutes and seconds, so 125 shows 2 and 5; it appears
        // only while the SMS is sendable and remainSeconds is known.
        if (view.sendable && remain != null) {
            Text(
                "剩余 ${remain / 60} 分 ${remain % 60} 秒内可发送",
                color = CcColors.warning,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (!view.sendable && !view.reason.isNullOrBlank() && view.sendStatus != "SENT") {
            // Reached only when the SMS is not sendable, not already sent, and the reason has
            // visible text.
            Text(view.reason, color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun FeedbackList(items: List<CallFeedbackItem>) {
    if (items.isEmpty()) {
        Text("暂无反馈", color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
        return
    }
    // Entries render in list order; a null createdTime or content shows as empty text.
    items.forEach { item ->
        Column(Modifier.padding(vertical = 4.dp)) {
            Text(
                FollowUpLabels.feedbackCategory(item.category) + "  " + (item.createdTime ?: ""),
                color = CcColors.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(item.content ?: "", color = CcColors.text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun FeedbackForm(submitting: Boolean, onSubmit: (String, String, () -> Unit) -> Unit) {
    // Starts on the first category code, so FEEDBACK_CATEGORIES must be non-empty or first()
    // throws.
    var category by remember { mutableStateOf(FollowUpLabels.FEEDBACK_CATEGORIES.first().first) }
    var content by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FollowUpLabels.FEEDBACK_CATEGORIES.forEach { (code, label) ->
                FilterChip(
                    selected = category == code,
                    onClick = { category = code },
                    label = { Text(label) },
                )
            }
        }
        OutlinedTextField(
            value = content,
            onValueChange = { content = it.take(1000) },
            placeholder = { Text("写下你的反馈，最多 1000 字") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 2,
        )
        Spacer(Modifier.height(6.dp))
        Button(
            onClick = { onSubmit(category, content) { content = "" } },
            enabled = !submitting && content.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = CcColors.primary),
        ) {
            Text(
                if (submitting) "提交中…" else "提交反馈",
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
