/*
 * Shows the withdrawal records top bar, with the total count in its title and a back action.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import com.jf.chaincall.ui.components.CcTopBar

@Composable
internal fun LazyItemScope.WithdrawRecordsTopBar(
    onBack: () -> Unit,
    total: MutableLongState
) {
        // Reading longValue here makes the title recompose whenever total changes.
        CcTopBar(title = "提现记录（${total.longValue}）", onBack = onBack)
}
