/*
 * Renders the top-bar add button inside a RowScope, so it can sit among the top bar's other
 * actions.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jf.chaincall.ui.theme.CcColors

/** Top bar action that opens the account type picker. */
@Composable
internal fun RowScope.PickTypeAction(
    pickType: MutableState<Boolean>,
) {
    // The click only sets the flag to true; nothing here sets it back to false.
    Button(
        onClick = { pickType.value = true },
        colors = ButtonDefaults.buttonColors(containerColor = CcColors.primary),
        content = { Text("＋ 添加") },
    )
}
