/*
 * Compose pieces for the home screen's call flow: a dialog for picking the line number to dial out
 * on, a row for confirming by hand an SMS send whose result never came back, and a post-call card
 * that shows the follow-up SMS status next to feedback. The dialog and the confirmation row hold
 * no state of their own. They draw what the caller passes in and report taps through callbacks.
 * PostCallCard collects AppViewModel's ui flow and draws nothing when postCall is null. Every one
 * of its buttons calls a view model method, and which buttons appear depends on resultUnknown,
 * then unreported, sms.sendable and sendStatus.
 */
package com.jf.chaincall.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jf.chaincall.R
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.DialPickerState
import com.jf.chaincall.ui.components.FeedbackForm
import com.jf.chaincall.ui.components.FeedbackList
import com.jf.chaincall.ui.components.FollowUpSmsSummary
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.theme.CcColors

/** 发送附带短信时的系统验证框提示 */
const val SMS_VERIFY_HINT = "部分手机会弹出系统验证框，按框内显示的数字输入即可发出"

/**
 * The highlighted row comes only from picker.selectedId, and a tap just reports the id through
 * onSelect, so the radio moves only when the caller supplies a picker with a new selectedId.
 * onConfirm receives no id, so the caller must read the choice from its own state.
 */
@Composable
fun DialNumberPickerDialog(
    picker: DialPickerState,
    onSelect: (Long) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.dial_picker_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "国际号线索请选当地号码。这次选择不改当前业务号，附带短信也用同一个号码发送。",
                    color = CcColors.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                // The whole row and its radio button report the same lineNumberId, so tapping
                // anywhere on the row selects it.
                picker.options.forEach { option ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(option.lineNumberId) }
                            .padding(vertical = 6.dp),
                    ) {
                        RadioButton(
                            selected = picker.selectedId == option.lineNumberId,
                            onClick = { onSelect(option.lineNumberId) },
                        )
                        Column(Modifier.weight(1f)) {
                            // The marker is appended only to the option flagged active, so at most
                            // the options with active true carry it.
                            Text(
                                option.masked +
                                        if (option.active) "（当前业务号）" else "",
                                color = CcColors.text,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // A null deviceLine means the number was not matched to a SIM on this
                            // device, and the subtitle then switches to the warning text and
                            // colour.
                            val hasSim = option.deviceLine != null
                            Text(
                                option.deviceLine?.let { line ->
                                    "本机" +
                                        line.simSlot?.let { " 卡" + (it + 1) }.orEmpty() +
                                        line.carrierName?.let { " · $it" }.orEmpty()
                                } ?: "本机未识别到这张卡，将用当前线路拨出",
                                color = if (hasSim) CcColors.textMuted else CcColors.warning,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = CcColors.primary),
            ) { Text(stringResource(R.string.dial_now)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/**
 * 发送结果未知时的手动确认：让用户按实际情况选择“已发出 / 未发出”。
 */
@Composable
fun SmsResultConfirm(
    busy: Boolean,
    viaComposer: Boolean,
    onSent: () -> Unit,
    onNotSent: () -> Unit,
) {
    // There is no container of its own here; these spacers, text and row are emitted straight into
    // the caller's layout, such as the TechCard content in PostCallCard.
    Spacer(Modifier.height(6.dp))
    // 两档文案：走系统「信息」时提示发送后回来选择；否则提示验证框输入或到「信息」里核对。
    Text(
        if (viaComposer) {
            "已打开系统「信息」。在信息里点发送后回到这里，按实际情况选择。"
        } else {
            "系统还没返回发送结果。如果弹出了系统验证框，按框内数字输入后，这里一般会自动更新；" +
                "验证框已关掉的，请打开手机自带的「信息」，看这条是否已发出（没有红色感叹号即已发出），再按实际情况选择。"
        },
        color = CcColors.warning,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Both buttons are disabled while busy, so a confirmation cannot be sent twice. Only the
        // positive button switches to the progress label.
        Button(
            onClick = onSent,
            enabled = !busy,
            colors = ButtonDefaults.buttonColors(containerColor = CcColors.primary),
        ) { Text(if (busy) "处理中…" else "已发出") }
        OutlinedButton(onClick = onNotSent, enabled = !busy) { Text("未发出") }
    }
}

/** 通话结束后的收尾卡：附带短信与反馈。 */
@Composable
fun PostCallCard(vm: AppViewModel) {
    // collectAsState recomposes the card on every ui emission. The early return draws nothing
    // while postCall is null.
    val state by vm.ui.collectAsState()
    val pc = state.postCall ?: return
    TechCard(accentTop = true, accentColor = CcColors.secondary) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "本通已结束",
                modifier = Modifier.weight(1f),
                color = CcColors.text,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            TextButton(onClick = { vm.dismissPostCall() }) { Text(stringResource(R.string.skip)) }
        }
        Text("附带短信", color = CcColors.text, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        FollowUpSmsSummary(pc.sms, pc.smsLoading)
        // 有未回传的结果，或短信可发送时，才展示发送动作。
        val actionable = pc.unreported != null || pc.sms?.sendable == true
        // resultUnknown takes precedence. While it is true, the send and compose buttons stay
        // hidden even when actionable holds.
        if (pc.resultUnknown) {
            SmsResultConfirm(
                busy = pc.smsSending,
                viaComposer = pc.viaComposer,
                onSent = { vm.confirmFollowUpSmsSent(true) },
                onNotSent = { vm.confirmFollowUpSmsSent(false) },
            )
        } else if (actionable) {
            // failed counts only when nothing is waiting to be reported. With unreported set, a
            // FAILED status still leads to the report-again label.
            val failed = pc.unreported == null && pc.sms?.sendStatus == "FAILED"
            Spacer(Modifier.height(6.dp))
            // The hint appears only for a real send, not when re-reporting a pending result.
            if (pc.unreported == null) {
                Text(
                    if (failed) {
                        "如果刚才在系统验证框点了取消，可重新发送并输入框内数字；也可改用系统「信息」发送。"
                    } else {
                        SMS_VERIFY_HINT
                    },
                    color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(6.dp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The order decides the label. sending wins, then a pending report, then failure,
                // else a first send. Example: smsSending false, unreported non-null, sendStatus
                // FAILED gives "重新回传发送结果", and both the hint and the compose button stay hidden
                // because failed is false.
                val label = when {
                    pc.smsSending -> "处理中…"
                    pc.unreported != null -> "重新回传发送结果"
                    failed -> "重新发送"
                    else -> "发送短信"
                }
                // The same vm.sendFollowUpSms call serves all four labels; only the text shown
                // differs here.
                Button(
                    onClick = { vm.sendFollowUpSms() },
                    enabled = !pc.smsSending,
                    colors = ButtonDefaults.buttonColors(containerColor = CcColors.primary),
                ) { Text(label) }
                // 发送失败时，可改用系统「信息」自行发送
                if (failed) {
                    // The alternative of sending through the system messaging app appears only
                    // after a failed send and is disabled while a send is in progress.
                    OutlinedButton(
                        onClick = { vm.composeFollowUpSms() },
                        enabled = !pc.smsSending,
                    ) { Text("打开信息自行发送") }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        HorizontalDivider(color = CcColors.border)
        Spacer(Modifier.height(10.dp))
        Text("反馈", color = CcColors.text, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        // Earlier feedback is listed only when some exists. The form below is always shown.
        if (pc.feedbacks.isNotEmpty()) {
            FeedbackList(items = pc.feedbacks)
            Spacer(Modifier.height(6.dp))
        }
        // The form passes category, content and a completion callback onDone through to
        // vm.submitFeedback. Its busy state comes from feedbackSubmitting in the same post-call
        // state.
        FeedbackForm(submitting = pc.feedbackSubmitting) { category, content, onDone ->
            vm.submitFeedback(category, content, onDone)
        }
    }
}
