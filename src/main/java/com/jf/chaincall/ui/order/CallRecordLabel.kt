/*
 * Returns row content that labels a call record with its masked mobile and talk seconds.
 */
package com.jf.chaincall.ui.order

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.jf.chaincall.data.net.CallRecordItem

/**
 * Null fields fall back to fixed values: a null mobile and 42 talk seconds give "- · 42s", and a
 * null duration shows 0s.
 */
internal fun CallRecordLabel(
    r: CallRecordItem,
): @Composable RowScope.() -> Unit = {
    Text("${r.mobileMasked ?: "-"} \u00b7 ${r.talkSeconds ?: 0}s")
}
