/*
 * Shows the withdraw button's label, which changes while submitting.value is true.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.WithdrawButtonLabel(submitting: MutableState<Boolean>) {
    Text(if (submitting.value) "提交中…" else "申请提现")
}
