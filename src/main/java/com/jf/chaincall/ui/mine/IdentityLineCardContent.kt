/*
 * Renders the body of a card that sits inside a column and shows the login number (identity) and
 * this device's active outgoing line. It then adds a note saying whether the two numbers match.
 * Each value falls back to placeholder text when it is blank or null.
 */
package com.jf.chaincall.ui.mine

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jf.chaincall.device.ActiveDeviceLine
import com.jf.chaincall.ui.theme.CcColors

@Composable
internal fun ColumnScope.IdentityLineCardContent(mobile: String, line: ActiveDeviceLine?) {
        Text("身份与线路", color = CcColors.text, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("登录号（身份）", color = CcColors.textMuted, fontWeight = FontWeight.SemiBold)
        Text(
            text = mobile.ifBlank { "—" },
            color = CcColors.text,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(6.dp))
        Text("发出号（本机线路）", color = CcColors.textMuted, fontWeight = FontWeight.SemiBold)
        val lineDesc = if (line == null) {
            "未启用（首页「线路」或启动接单时选用）"
        } else {
            // simSlot is zero-based and shown one-based: slot 0 shows as 卡1. A null slot shows 卡?.
            val slot = line.simSlot?.let { "卡${it + 1}" } ?: "卡?"
            // The masked number is preferred; the full lineMobile is shown only when
            // lineMobileMasked is null.
            val num = line.lineMobileMasked ?: line.lineMobile
            // Only the exact value "MANUAL" is labelled as hand-entered; any other source, null
            // included, is labelled as system.
            val src = if (line.lineMobileSource == "MANUAL") "手填" else "系统"
            "$num（$slot · $src）"
        }
        Text(text = lineDesc, color = CcColors.text, style = MaterialTheme.typography.bodyMedium)
        // The note is skipped when there is no line or no login number, so a blank login never
        // shows a mismatch warning.
        if (line != null && mobile.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            // The check compares against the raw lineMobile, not the masked text. It is exact
            // string equality, so the same number written differently, such as with a country
            // prefix, shows the mismatch warning.
            if (mobile == line.lineMobile) {
                Text(
                    text = "登录号与发出号一致",
                    color = CcColors.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(
                    text = "登录号 ≠ 发出号：登录管身份，SIM 管外呼/短信（可正常使用）",
                    color = CcColors.warning,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
}
