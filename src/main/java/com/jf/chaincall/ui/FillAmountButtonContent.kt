/*
 * Fills the amount field with the available balance truncated to two decimals, via a text button
 * meant for the amount input's trailing slot; the click lambda is remembered per balance so it is
 * rebuilt only when the balance changes.
 */
package com.jf.chaincall.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 「全部提现」按钮：把可用余额向下截断到两位小数后填入金额，点击回调按 [available] 记忆。
 */
@Composable
private fun FillAmountButtonContent(available: Double, amount: MutableState<String>) {
    // Keyed on available, so a new balance produces a fresh lambda instead of writing a stale
    // value.
    TextButton(
        remember(available) {
            {
                // RoundingMode.DOWN truncates toward zero and never rounds up, so 12.349 becomes
                // "12.34".
                amount.value =
                    BigDecimal.valueOf(available).setScale(2, RoundingMode.DOWN).toPlainString()
            }
        },
    ) { Text("全部提现") }
}

/** 金额输入框的 trailingIcon：「全部提现」按钮。 */
internal fun AmountTrailingContent(available: Double, amount: MutableState<String>): @Composable () -> Unit =
    { FillAmountButtonContent(available, amount) }
