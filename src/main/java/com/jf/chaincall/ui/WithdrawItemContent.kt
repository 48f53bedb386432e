/*
 * Renders the record at index as a TechCard wrapping WithdrawRecordCardContent. index must lie
 * within items, otherwise the list lookup throws.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jf.chaincall.data.net.WithdrawRecordItem
import com.jf.chaincall.ui.components.TechCard

class WithdrawItemContent(
    private val items: List<WithdrawRecordItem>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val r = items[index]
        TechCard {
            WithdrawRecordCardContent(r)
        }
    }
}
