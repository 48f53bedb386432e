/*
 * Shows a bold title and a muted note saying withdrawals are not yet open. Below them, a button
 * calls onAccounts so the user can still set up payout accounts.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jf.chaincall.ui.theme.CcColors

@Composable
private fun ColumnScope.WithdrawUnavailableInfo(onAccounts: () -> Unit) {
    Text("暂未开放", color = CcColors.text, fontWeight = FontWeight.Bold)
    Text("平台暂未开放提现渠道，开放后可在这里申请。可以先添加收款账号。", color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
    // The 8 dp spacer separates the text from the button.
    Spacer(Modifier.height(8.dp))
    OutlinedButton(onClick = onAccounts) { Text("收款账号") }
}
