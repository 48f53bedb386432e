/*
 * Returns row content for the claim list's load-more control that shows one of two fixed texts.
 */
package com.jf.chaincall.ui.order

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Takes a plain Boolean, so the text stays fixed once the lambda is built and changes only when
 * this function is called again.
 */
internal fun ClaimsLoadMoreText(
    claimLoading: Boolean,
): @Composable RowScope.() -> Unit = {
    Text(if (claimLoading) "\u52a0\u8f7d\u4e2d\u2026" else "\u52a0\u8f7d\u66f4\u591a\u7533\u62a5")
}
