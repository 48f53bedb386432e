/*
 * Holds every argument of mineScreenContent and, when invoked with a Composer and an Int, calls
 * mineScreenContent again with those stored values. The class matches the (Composer, Int) -> Unit
 * shape, so it can serve wherever Compose expects such a function to rerun this content.
 */
package com.jf.chaincall.ui.mine

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import com.jf.chaincall.ui.AppViewModel

/**
 * All fields are fixed at construction, so each invocation renders with the same view model,
 * padding and callbacks.
 */
class MineScreenContentRestart(
    private val vm: AppViewModel,
    private val contentPadding: PaddingValues,
    private val onWithdraw: () -> Unit,
    private val onWithdrawRecords: () -> Unit,
    private val onLedger: () -> Unit,
    private val onBankCards: () -> Unit,
    private val onReferral: () -> Unit,
    private val onTeam: () -> Unit,
    private val onStats: () -> Unit,
    private val onProfile: () -> Unit,
    private val onChangePassword: () -> Unit,
    private val onAcceptSettings: () -> Unit,
    private val onProbe: () -> Unit,
    private val onNotices: () -> Unit,
    private val onMessages: () -> Unit,
    private val onTrainings: () -> Unit,
    private val onLogout: () -> Unit,
    private val dirty: Int,
    private val dirty1: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments must stay in mineScreenContent's parameter order. The fifteen callbacks share one
     * type, so a swap still compiles but wires the wrong action.
     */
    override operator fun invoke(composer: Composer, i: Int) {
        // Only composer and i come from the caller. dirty and dirty1 are passed through unchanged,
        // just before the composer, on every call.
        mineScreenContent(
            this.vm,
            this.contentPadding,
            this.onWithdraw,
            this.onWithdrawRecords,
            this.onLedger,
            this.onBankCards,
            this.onReferral,
            this.onTeam,
            this.onStats,
            this.onProfile,
            this.onChangePassword,
            this.onAcceptSettings,
            this.onProbe,
            this.onNotices,
            this.onMessages,
            this.onTrainings,
            this.onLogout,
            this.dirty,
            this.dirty1,
            composer,
            i
        )
    }
}
