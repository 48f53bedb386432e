/*
 * Renders the payout-account section: a header with a manage-accounts action, an empty-state
 * prompt when nothing is selectable, then a radio list of every account. usableCards only decides
 * whether the prompt appears, while the list always iterates all of cards. Selection is written by
 * id into the caller-owned selectedId state, and the radio state is derived by comparing each
 * account's id to it.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jf.chaincall.data.net.WithdrawAccount
import com.jf.chaincall.ui.components.StatusTag
import com.jf.chaincall.ui.components.StatusTone
import com.jf.chaincall.ui.theme.CcColors

/**
 * 到账账户列：标题行 + 账户单选列表（复用 BankCardScreens 的 cardTitle / holderLabel），
 * 停用的账户不可选。
 */
@Composable
private fun WithdrawAccountsColumn(
    usableCards: List<WithdrawAccount>,
    onAccounts: () -> Unit,
    cards: MutableState<List<WithdrawAccount>>,
    selectedId: MutableState<Long?>,
) {
    // SpaceBetween pushes the manage button to the far end of the title row.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("到账账户", color = CcColors.text, fontWeight = FontWeight.Bold)
        TextButton(onClick = onAccounts) { Text("管理账户") }
    }

    // usableCards can be empty while cards is not, so the message below tells the two cases apart.
    if (usableCards.isEmpty()) {
        // True means accounts exist but none is usable, which selects the disabled-accounts
        // message rather than the no-accounts one.
        val hasAny = cards.value.isNotEmpty()
        Text(
            if (hasAny) "收款账号都已被平台停用，请换一个" else "还没有收款账号，添加后才能提现",
            color = CcColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        Button(onClick = onAccounts, colors = ButtonDefaults.buttonColors(CcColors.primary)) {
            Text("管理账户")
        }
    }

    // Disabled accounts are still listed, but greyed out and not selectable.
    cards.value.forEachIndexed { index, c ->
        if (index > 0) HorizontalDivider(color = CcColors.border)
        // Both the whole row and the radio button set the same id, so tapping anywhere selects;
        // enabled = c.usable blocks both for disabled accounts.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = c.usable) { selectedId.value = c.id }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(
                selected = c.id == selectedId.value,
                onClick = { selectedId.value = c.id },
                enabled = c.usable,
            )
            // Weight 1 lets the text take the remaining width and pushes the tags to the row's
            // end.
            Column(Modifier.weight(1f)) {
                Text(
                    cardTitle(c),
                    color = if (c.usable) CcColors.text else CcColors.textMuted,
                    fontWeight = FontWeight.SemiBold,
                )
                // A null accountName is shown as a dash.
                Text(
                    holderLabel(c) + " " + (c.accountName ?: "—"),
                    color = CcColors.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Checked independently, so a default account that is disabled shows both tags.
            if (c.isDefault == 1) StatusTag("默认", StatusTone.Success)
            if (!c.usable) StatusTag("停用", StatusTone.Danger)
        }
    }
}
