/*
 * Shows a withdraw policy's schedule text and, below it, any closed reason in the danger color.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.jf.chaincall.data.net.WithdrawPolicy
import com.jf.chaincall.ui.theme.CcColors

@Composable
private fun ColumnScope.WithdrawPolicyInfo(policy: WithdrawPolicy) {
    Text(scheduleText(policy), color = CcColors.text, style = MaterialTheme.typography.bodySmall)
    // A closed reason that is null, empty or only whitespace draws nothing.
    if (!policy.closedReason.isNullOrBlank()) {
        Text(policy.closedReason, color = CcColors.danger, style = MaterialTheme.typography.bodySmall)
    }
}
