/*
 * Lays out wallet balances inside a column: the withdrawable amount as a large bold figure, three
 * equal-width cells for the other amounts, and an optional held-amount note.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jf.chaincall.data.net.WalletSummary
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.Money

/**
 * A null wallet is accepted; every amount then reaches Money.yuan as null, so what is shown
 * depends on that formatter.
 */
@Composable
private fun ColumnScope.WalletSummaryContent(wallet: WalletSummary?) {
    Text("可提现", color = CcColors.textMuted, style = MaterialTheme.typography.labelLarge)
    // The tnum feature requests tabular digits, so each digit keeps the same width as the value
    // changes.
    Text(
        text = Money.yuan(wallet?.availableAmt),
        color = CcColors.text,
        style = MaterialTheme.typography.headlineMedium.copy(fontFeatureSettings = "tnum"),
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Giving each cell weight(1f) splits the row width into three equal parts.
        WalletCell("冻结中", Money.yuan(wallet?.frozenAmt), Modifier.weight(1f))
        WalletCell("提现在途", Money.yuan(wallet?.pendingAmt), Modifier.weight(1f))
        WalletCell("总资产", Money.yuan(wallet?.totalAmt), Modifier.weight(1f))
    }
    // A null qcHeldAmt counts as 0.0, so the note appears only for a strictly positive amount: 0.0
    // hides it and 12.5 shows it.
    if ((wallet?.qcHeldAmt ?: 0.0) > 0.0) {
        Text(
            "冻结中含质检中 ${Money.yuan(wallet?.qcHeldAmt)}，质检通过后转可提现",
            color = CcColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
