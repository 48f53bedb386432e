package com.jf.chaincall.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import com.jf.chaincall.ui.components.CcTopBar

private class WithdrawRecordsTopBar(
    private val onBack: () -> Unit,
    private val total: MutableLongState
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The title shows the record total in full-width brackets.
        CcTopBar(title = "提现记录（${withdrawRecordsTotal(total)}）", onBack = onBack)
    }
}
