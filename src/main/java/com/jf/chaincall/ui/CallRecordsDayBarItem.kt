/*
 * Day-picker row of a lazy list that shows the day held in dayState and writes each picked day
 * back into it, so anything reading that state recomposes.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jf.chaincall.ui.order.OrderDayBar
import com.jf.chaincall.util.OrderDay

private class CallRecordsDayBarItem(
    private val dayState: MutableState<OrderDay>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        OrderDayBar(
            dayState.value,
            { dayState.value = it },
        )
    }
}
