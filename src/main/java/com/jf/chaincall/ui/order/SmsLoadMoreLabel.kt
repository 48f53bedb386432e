/*
 * Renders the text of the load-more-SMS button, showing a loading label while smsLoading is true;
 * it is drawn inside the button's RowScope content.
 */
package com.jf.chaincall.ui.order

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SmsLoadMoreLabel(
    private val smsLoading: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (smsLoading.value) {
                "加载中…"
            } else {
                "加载更多短信"
            },
        )
    }
}
