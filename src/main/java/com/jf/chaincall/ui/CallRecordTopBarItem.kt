/*
 * Top-bar row of a lazy list, titled with the call-history total. Reading total.longValue during
 * composition makes the title recompose whenever the caller updates that count.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import com.jf.chaincall.ui.components.CcTopBar

private class CallRecordTopBarItem(
    private val onBack: () -> Unit,
    private val total: MutableLongState,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        CcTopBar(
            "通话历史（${total.longValue}）",
            onBack,
        )
    }
}
