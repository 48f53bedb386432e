/*
 * Shows a modal dialog listing the device's SIM lines so the user can activate one for taking
 * orders. A line whose stored number passes DeviceLineScanner.isValidLineMobile activates with no
 * manual number. Any other line shows an input field whose draft lives in a state map keyed by
 * subscription id, and activation passes that draft. The busy flag disables every button, the
 * input fields and outside dismissal, so the caller must clear it once onActivate or onRefresh has
 * finished.
 */
package com.jf.chaincall.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.jf.chaincall.data.net.DeviceLineItem
import com.jf.chaincall.device.DeviceLineScanner
import com.jf.chaincall.util.PhoneNumbers

@Composable
fun DeviceLinePickerDialog(
    lines: List<DeviceLineItem>,
    loginMobile: String?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    onActivate: (subscriptionId: Long, manualLineMobile: String?) -> Unit,
) {
    // Keyed on lines, so a new list, for example after a refresh, rebuilds the map and drops typed
    // drafts. Each draft starts from the line's stored number or an empty string. Lines without a
    // subscription id get no entry.
    val drafts = remember(lines) {
        mutableStateMapOf<Long, String>().apply {
            lines.forEach { line -> line.subscriptionId?.let { put(it, line.lineMobile.orEmpty()) } }
        }
    }
    // Back presses and taps outside the dialog are ignored while busy, matching the disabled
    // buttons.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("选择接单线路") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "接单前须启用一条本机 SIM。系统读到号码后直接启用，不能手改。读不到时只能填写一次，填写后不能再改。登录号可与本机号不同。",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (!loginMobile.isNullOrBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text("登录号：$loginMobile", style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(12.dp))
                // This hint shows only for an empty list; a list whose entries all lack a
                // subscription id renders no rows.
                if (lines.isEmpty()) {
                    Text("未检测到 SIM，请插入后点刷新", color = MaterialTheme.colorScheme.error)
                } else {
                    lines.forEach { line ->
                        val subId = line.subscriptionId ?: return@forEach
                        // simSlot is shown one higher, so slot 0 is labelled 1; a null slot gets a
                        // placeholder label.
                        val slotLabel = line.simSlot?.let { "卡${it + 1}" } ?: "卡?"
                        val carrier = line.carrierName ?: "未知运营商"
                        // A stored number that fails validation counts as not detected, so the row
                        // shows the input field, prefilled with that stored value.
                        val detected = line.lineMobile?.takeIf { DeviceLineScanner.isValidLineMobile(it) }
                        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                            Text("$slotLabel · $carrier", fontWeight = FontWeight.SemiBold)
                            if (detected != null) {
                                Spacer(Modifier.height(4.dp))
                                Text(detected, style = MaterialTheme.typography.bodyMedium)
                                // The caption depends on whether lineMobileSource equals "MANUAL";
                                // any other value, including null, gets the system-read caption.
                                Text(
                                    if (line.lineMobileSource == "MANUAL") "已填写，不能再改" else "系统读到的号码，不能手改",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            } else {
                                // Each keystroke is passed through PhoneNumbers.filterInput before
                                // it is stored, so the field shows the filtered text.
                                OutlinedTextField(
                                    value = drafts[subId].orEmpty(),
                                    onValueChange = {
                                        drafts[subId] = PhoneNumbers.filterInput(it)
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !busy,
                                    label = { Text("本机号码") },
                                    placeholder = { Text("系统读不到时填写，11 位") },
                                    supportingText = { Text("仅一次，填写后不能改") },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                                    singleLine = true,
                                )
                            }
                            Spacer(Modifier.height(6.dp))
                            // The draft is consulted only when no valid number was detected.
                            val manualForSave = if (detected != null) null else drafts[subId]
                            // A detected line is enabled whenever not busy. A manual line stays
                            // disabled until its draft passes isValidLineMobile, so partial input
                            // cannot be submitted.
                            val canActivate = !busy && (
                                detected != null ||
                                    manualForSave?.let { DeviceLineScanner.isValidLineMobile(it) } == true
                                )
                            Button(
                                onClick = {
                                    if (detected != null) {
                                        // A null manual number tells the caller to use the
                                        // detected number.
                                        onActivate(subId, null)
                                    } else {
                                        // The draft is trimmed, and a blank result becomes null.
                                        onActivate(subId, drafts[subId]?.trim().orEmpty().ifBlank { null })
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = canActivate,
                            ) {
                                // A null active flag counts as inactive. An already active line
                                // remains clickable so it can be confirmed again.
                                Text(if (line.active == true) "已启用（点此重新确认）" else "启用此线路")
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onRefresh, enabled = !busy) { Text("刷新 SIM") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("关闭") }
        },
    )
}
