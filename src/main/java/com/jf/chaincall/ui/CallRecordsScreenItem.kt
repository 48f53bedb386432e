/*
 * Renders the call record at a given lazy list index as a card. Tapping the card stores that
 * record in detail, for showing its detail.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jf.chaincall.data.net.CallRecordItem
import com.jf.chaincall.ui.components.TechCard

private class CallRecordsScreenItem(
    private val items: List<CallRecordItem>,
    private val detail: MutableState<CallRecordItem?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws when index is outside items, so the list's item count must match
        // items.size.
        val item = items[index]
        TechCard(
            modifier = Modifier.clickable(
                enabled = item.id != null,
                onClick = remember(item) { { detail.value = item } }
            )
        ) { CallRecordsScreenItemBody(item) }
    }
}
