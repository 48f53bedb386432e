/*
 * Label for a load-more button that shows "加载中…" while the caller's loading flag is true and
 * "加载更多" otherwise, recomposing as the flag changes.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class LoadMoreLabel(
    private val loading: MutableState<Boolean>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: RowScope,
    ) {
        Text(if (loading.value) "加载中…" else "加载更多")
    }
}
