package com.jf.chaincall.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jf.chaincall.data.net.WithdrawAccount

/** Dismiss button of the delete dialog; clears the card pending deletion. */
@Composable
internal fun DismissDeletingButton(
    deleting: MutableState<WithdrawAccount?>,
) {
    // Setting the pending card back to null hides the confirmation dialog.
    TextButton(
        onClick = { deleting.value = null },
        content = { Text("取消") },
    )
}
