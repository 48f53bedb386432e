/*
 * Renders one withdrawal account inside a column the caller supplies. The card shows a header row
 * with the title and status tags, then the account number and holder lines. A notice appears when
 * the account is disabled, and a row of action buttons comes last. The buttons get action objects
 * built from the shared loading, card-list and pending-delete states passed to the constructor.
 * Set-default shows only for a usable card that is not the default, while delete always shows.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.WithdrawAccount
import com.jf.chaincall.ui.components.StatusTag
import com.jf.chaincall.ui.components.StatusTone
import com.jf.chaincall.ui.theme.CcColors

import kotlinx.coroutines.CoroutineScope

// Body of a single bank card entry: title with status tags, account details and the action buttons.
internal class BankCardContent(
    private val card: WithdrawAccount,
    private val scope: CoroutineScope,
    private val repo: AppRepository,
    private val vm: AppViewModel,
    private val loadingState: MutableState<Boolean>,
    private val cardsState: MutableState<List<WithdrawAccount>>,
    private val deletingState: MutableState<WithdrawAccount?>
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        // The body runs in the caller's column scope, so the children below stack vertically in
        // that column.
        with (columnScope) {
            // SpaceBetween puts the title on the left and the tags on the right.
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text(cardTitle(card), color = CcColors.text, fontWeight = FontWeight.Bold)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // isDefault is compared with 1, so any other value, for example 0, shows no
                    // default tag.
                    if (card.isDefault == 1) StatusTag("默认", StatusTone.Success)
                    if (!card.usable) StatusTag("停用", StatusTone.Danger)
                }
            }
            Spacer(Modifier.height(4.dp))
            // The tnum feature asks the font for equal-width digits, so account numbers line up. A
            // disabled card is dimmed to the muted colour.
            Text(
                accountNoText(card),
                color = if (card.usable) CcColors.text else CcColors.textMuted,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontFeatureSettings = "tnum"
                )
            )
            // A missing accountName prints as an em dash instead of leaving the holder label
            // alone.
            Text(
                holderLabel(card) + " " + (card.accountName ?: "—"),
                color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall
            )
            if (!card.usable) {
                val r = card.remark
                // The remark is added after a full-width colon only when it has non-blank text.
                // For example, remark "X" gives "…提现：X", while a null or all-space remark leaves
                // the sentence bare.
                val suffix = if (r.isNullOrBlank()) "" else "：$r"
                Text(
                    "该账号已被平台停用，不能用于提现$suffix",
                    color = CcColors.danger, style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The same usable and isDefault checks as the tags decide this button, so a
                // default or disabled card never offers it.
                if (card.usable && card.isDefault != 1) {
                    // remember keeps one click handler across recompositions and builds a new one
                    // only when scope, repo, card or vm change.
                    TextButton(
                        onClick = remember(scope, repo, card, vm) {
                            SetDefaultBankCardAction(scope, repo, card, vm, loadingState, cardsState)
                        },
                        content = { Text("设为默认") }
                    )
                }
                // Delete shows even for a disabled card. Its handler is rebuilt only when card
                // changes and is given deletingState.
                TextButton(
                    onClick = remember(card) { ConfirmDeleteAction(card, deletingState) },
                    content = { Text("删除", color = CcColors.danger) }
                )
            }
        }
    }

}
