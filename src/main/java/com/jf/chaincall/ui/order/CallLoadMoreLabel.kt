/*
 * Returns row content that shows one of two fixed texts, picked by the shared call-loading flag;
 * the flag is read inside the lambda, so the text follows later changes to it.
 */
package com.jf.chaincall.ui.order

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun CallLoadMoreLabel(
    callLoading: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    Text(if (callLoading.value) "\u52a0\u8f7d\u4e2d\u2026" else "\u52a0\u8f7d\u66f4\u591a\u901a\u8bdd")
}
