/*
 * Renders the withdrawal form inside a column: an amount field, the channel's limits or a
 * closed-channel notice, a USDT quote line, the fee and net payout, an over-balance warning, a
 * pay-password field and a submit button. The caller owns every MutableState holder and passes in
 * the already parsed amount and fee, so this code only reads them and writes user input back. The
 * button is enabled only when a set of conditions holds. Its click marks the form as submitting,
 * then launches submitWithdraw in the supplied scope with the state holders it needs.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.WithdrawAccount
import com.jf.chaincall.data.net.WithdrawChannel
import com.jf.chaincall.data.net.WithdrawQuote
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.Money

import java.math.BigDecimal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun SubmitLabel(submittingState: MutableState<Boolean>) {
    // While a submission is in flight, a 20dp spinner replaces the label so it fits inside the
    // 48dp button.
    if (submittingState.value) CircularProgressIndicator(
        modifier = Modifier.height(20.dp).width(20.dp),
        strokeWidth = 2.dp,
    ) else Text("确认提现", fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun ColumnScope.WithdrawFormColumn(
    channel: WithdrawChannel?,
    selected: WithdrawAccount?,
    amt: BigDecimal?,
    fee: BigDecimal?,
    available: Double,
    closed: Boolean,
    scope: CoroutineScope,
    repo: AppRepository,
    vm: AppViewModel,
    onRecords: () -> Unit,
    amountState: MutableState<String>,
    quoteErrorState: MutableState<String?>,
    quoteState: MutableState<WithdrawQuote?>,
    payPwdState: MutableState<String>,
    showSetPwdState: MutableState<Boolean>,
    submittingState: MutableState<Boolean>,
    selectedIdState: MutableState<Long?>,
) {
        Text("提现金额", fontWeight = FontWeight.Bold, color = CcColors.text)
        // Input is filtered to digits and '.', then cut to 12 characters, so "12a.5" becomes
        // "12.5"; turning the text into amt happens in the caller, not here.
        OutlinedTextField(
            value = amountState.value,
            onValueChange = { v -> amountState.value = v.filter { c -> c.isDigit() || c == '.' }.take(12) },
            label = { Text("请输入提现金额") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            trailingIcon = AmountTrailingContent(available, amountState),
            modifier = Modifier.fillMaxWidth(),
        )
        if (channel != null) {
            Text(
                limitText(channel),
                color = CcColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // An account is selected but no channel matches it, so its kind is currently closed and a
        // danger-coloured notice replaces the limits line.
        if (selected != null && channel == null) {
            Text(
                accountKind(selected.channelType) + "提现暂未开放",
                color = CcColors.danger,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (selected?.channelType == "USDT") {
            // The quote text is picked by precedence: a quote error wins, then a quote carrying an
            // exchange rate, then a waiting message once an amount exists, else a hint to enter an
            // amount.
            val quoteText = when {
                // `checkNotNull` is used because a MutableState read cannot be smart-cast, even
                // right after the null check in this branch's condition.
                quoteErrorState.value != null -> checkNotNull(quoteErrorState.value)
                quoteState.value?.exchangeRate != null -> {
                    val q = quoteState.value
                    "1 USDT = ${q?.exchangeRate} 元，预计到账 ${q?.targetAmount} USDT"
                }
                amt != null -> "正在获取汇率…"
                else -> "填写金额后按当前汇率折算到账 USDT"
            }
            Text(
                quoteText,
                color = if (quoteErrorState.value != null) CcColors.danger else CcColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (amt != null && fee != null) {
            // Net is computed in BigDecimal and only converted to Double for display, e.g. amt
            // 100.00 and fee 2.50 show a net of 97.50.
            val net = amt.subtract(fee)
            Text(
                "手续费 ${Money.yuan(fee.toDouble())}，实际到账 ${Money.yuan(net.toDouble())}",
                color = CcColors.text,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The comparison is done in Double against available, e.g. amt 100.5 with available 100.0
        // shows the warning and also fails the canWithdraw check below.
        val overBalance = amt != null && amt.toDouble() > available
        if (overBalance) {
            Text(
                "超过可提现余额",
                color = CcColors.danger,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(8.dp))
        // The password is stored exactly as typed; only the keyboard type and masking differ from
        // the amount field.
        OutlinedTextField(
            value = payPwdState.value,
            onValueChange = { payPwdState.value = it },
            label = { Text("支付密码") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // This only raises showSetPwdState; whatever that flag shows is handled by the code that
        // reads it.
        TextButton(
            onClick = { showSetPwdState.value = true },
            content = { Text("首次提现前请设置支付密码") },
        )

        Text(
            "提交后金额转入「提现在途」，平台审核并打款后到账；驳回或打款失败会退回可提现余额。",
            color = CcColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(8.dp))
        // Every condition must hold; the quote check applies only to USDT accounts, which need a
        // loaded quote with no error, while other channel types skip it.
        val canWithdraw =
            !submittingState.value &&
                !closed &&
                channel != null &&
                selectedIdState.value != null &&
                amt != null &&
                amt.toDouble() <= available &&
                payPwdState.value.isNotBlank() &&
                (
                    selected?.channelType != "USDT" ||
                        (
                            quoteState.value != null &&
                                quoteErrorState.value == null
                            )
                    )

        // Keyed on amt so the click lambda captures the current amount; the state holders are read
        // at click time, so they need not be keys.
        val onClick = remember(amt, scope, repo, vm, onRecords) {
            {
                val accountId = selectedIdState.value
                if (accountId != null && amt != null) {
                    // Setting the flag before launching makes canWithdraw false on the next
                    // recomposition, which disables the button so a second tap cannot start
                    // another submission.
                    submittingState.value = true
                    // Submits the withdrawal, then clears the form and opens the records on success.
                    scope.launch { submitWithdraw(repo, accountId, amt, vm, onRecords, payPwdState, amountState, submittingState) }
                }
            }
        }
        Button(
            onClick = onClick,
            enabled = canWithdraw,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = CcColors.primary),
            content = { SubmitLabel(submittingState) },
        )
}
