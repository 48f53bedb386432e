/*
 * An outlined button meant for a row; each tap calls the caller-supplied onRecords.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.WithdrawRecordsButton(onRecords: () -> Unit) {
    OutlinedButton(onClick = onRecords) { Text("提现记录") }
}
