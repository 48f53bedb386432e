/*
 * Shows the update prompt from the appUpdate field of the view model's UI state, reading version,
 * description, force, downloading, progress and ready from it. Both buttons call back into the
 * view model: confirmUpdate for the primary action, dismissUpdate for closing. One cancelable
 * flag, computed on each recomposition, controls the dismiss button, the dismiss callback and the
 * back-press and outside-tap properties together.
 */
package com.jf.chaincall.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.theme.CcColors

/**
 * 应用内更新弹窗。状态驱动：AppViewModel.ui.appUpdate==null → 不显示。
 *  - available：说明 + 「立即更新」+「以后再说」（force=true 或下载中时隐藏后者）
 *  - downloading：「立即更新」变为进度按钮，不可再触
 *  - ready：「立即安装」
 */
@Composable
fun AppUpdateHost(vm: AppViewModel) {
    // Collecting the flow recomposes the dialog on every state change, so progress updates redraw
    // both the bar and the button label.
    val state by vm.ui.collectAsState()
    val update = state.appUpdate ?: return
    // Example: force=false with downloading=true gives false, so even an optional update cannot be
    // closed while downloading.
    val cancelable = !update.force && !update.downloading
    AlertDialog(
        onDismissRequest = { if (cancelable) vm.dismissUpdate() },
        title = {
            Text(
                "发现新版本 ${update.version}",
                color = CcColors.text,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // A blank description falls back to a generic sentence, so the body is never
                // empty.
                Text(
                    update.desc.ifBlank { "有新版本可供安装。" },
                    color = CcColors.text,
                )
                if (update.downloading) {
                    Spacer(Modifier.height(12.dp))
                    // Progress is treated as a percentage: a value of 45 fills 0.45 of the bar,
                    // and the same number appears in the button label.
                    LinearProgressIndicator(
                        progress = { update.progress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = CcColors.primary,
                        trackColor = CcColors.primarySoft,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { vm.confirmUpdate() }, enabled = !update.downloading) {
                Text(
                    when {
                        // Downloading is checked before ready, so if both are true the label shows
                        // progress and the button stays disabled.
                        update.downloading -> "下载中 ${update.progress}%"
                        update.ready -> "立即安装"
                        else -> "立即更新"
                    },
                    color = if (update.downloading) CcColors.textMuted else CcColors.primary,
                )
            }
        },
        dismissButton = if (cancelable) {
            { TextButton(onClick = { vm.dismissUpdate() }) { Text("以后再说", color = CcColors.textMuted) } }
        } else {
            // With null, the secondary button is left out entirely rather than shown disabled.
            null
        },
        containerColor = CcColors.card,
        properties = DialogProperties(
            dismissOnBackPress = cancelable,
            dismissOnClickOutside = cancelable,
        ),
    )
}
