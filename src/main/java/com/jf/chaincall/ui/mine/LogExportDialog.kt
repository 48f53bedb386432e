/*
 * Shows a dialog where the user can add an optional problem note, then builds a diagnostic log
 * archive on the IO dispatcher and passes it to a share flow. The busy flag ties the pieces
 * together. Once the export starts, it disables the text field and both buttons, and it blocks
 * dismissal until the build finishes. The caller learns the outcome through onNotify messages, or
 * through onDismiss once sharing starts.
 */
package com.jf.chaincall.ui.mine

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jf.chaincall.log.AppLog
import com.jf.chaincall.log.LogExporter
import com.jf.chaincall.ui.theme.CcColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 导出诊断日志弹窗：可填问题描述 → 后台打包 → 调起系统分享。 */
@Composable
fun LogExportDialog(
    onDismiss: () -> Unit,
    onNotify: (String) -> Unit,
) {
    val context = LocalContext.current
    // The scope belongs to this composition, so removing the dialog cancels an export that is
    // still running.
    val scope = rememberCoroutineScope()
    var hint by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("导出诊断日志") },
        text = {
            Column {
                Text(
                    "打包最近 3 天的运行日志、设备型号与权限状态，用微信、QQ 等发给客服或技术人员。" +
                        "日志里的手机号已打码，不含短信正文。出问题后尽快导出，越早越完整。",
                    style = MaterialTheme.typography.bodySmall, color = CcColors.textMuted,
                )
                Spacer(Modifier.height(8.dp))
                // The value is cut to 300 characters on every edit, so pasted text is truncated
                // rather than rejected.
                OutlinedTextField(
                    value = hint,
                    onValueChange = { hint = it.take(300) },
                    placeholder = { Text("可选：简述遇到的问题（如 ALRE 打不出去、收不到回电）") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    minLines = 2,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val activity = context as? Activity
                    if (activity == null) {
                        // A context that is not an Activity cannot start the share, so the user is
                        // told and busy never becomes true.
                        onNotify("无法打开分享")
                        return@Button
                    }
                    busy = true
                    scope.launch {
                        // Any exception from building the archive is logged and turned into null,
                        // so every build failure goes through the single null branch below.
                        val file = runCatching {
                            // The note is trimmed before it is packed, and an empty note is still
                            // exported.
                            withContext(Dispatchers.IO) { LogExporter.buildZip(context, hint.trim()) }
                        }.onFailure { AppLog.e("LogExport", "打包失败", it) }.getOrNull()
                        // Busy is cleared before the outcome is checked, so after any failure the
                        // controls work again and the user can retry.
                        busy = false
                        if (file == null) {
                            onNotify("日志打包失败")
                        } else if (LogExporter.share(activity, file)) {
                            onDismiss()
                        } else {
                            onNotify("没有可用的分享应用")
                        }
                    }
                },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = CcColors.primary),
            ) { Text(if (busy) "打包中…" else "导出并发送") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") }
        },
    )
}
