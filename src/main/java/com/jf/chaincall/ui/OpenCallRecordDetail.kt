/*
 * Click handler that stores its captured record in detailState, replacing any record held there
 * before.
 */
package com.jf.chaincall.ui

import androidx.compose.runtime.MutableState
import com.jf.chaincall.data.net.CallRecordItem

private class OpenCallRecordDetail(
    private val r: CallRecordItem,
    private val detailState: MutableState<CallRecordItem?>,
) : () -> Unit {
    override fun invoke() {
        detailState.value = r
    }
}
