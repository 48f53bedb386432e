package com.jf.chaincall.ui

import androidx.compose.runtime.MutableState
import com.jf.chaincall.data.net.WithdrawAccount

/** Marks the card as pending deletion so the confirmation dialog shows. */
internal class ConfirmDeleteAction(
    private val card: WithdrawAccount,
    private val deleting: MutableState<WithdrawAccount?>,
) : Function0<Unit> {
    /**
     * This only records the card; the delete runs after the dialog confirms.
     */
    override fun invoke() {
        deleting.value = card
    }
}
