package com.jf.chaincall.ui.mine

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import com.jf.chaincall.ui.AppViewModel

/**
 * Holds every argument of mineScreenContent so the same call can be run again with a fresh
 * Composer.
 */
class MineScreenContentRestart(
    private val model: AppViewModel,
    private val values: PaddingValues,
    private val block0: () -> Unit,
    private val block1: () -> Unit,
    private val block2: () -> Unit,
    private val block3: () -> Unit,
    private val block4: () -> Unit,
    private val block5: () -> Unit,
    private val block6: () -> Unit,
    private val block7: () -> Unit,
    private val block8: () -> Unit,
    private val block9: () -> Unit,
    private val block10: () -> Unit,
    private val block11: () -> Unit,
    private val block12: () -> Unit,
    private val block13: () -> Unit,
    private val block14: () -> Unit,
    private val dirty: Int,
    private val dirty1: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments must stay in mineScreenContent's parameter order. The fifteen blocks share one
     * type, so a swap still compiles but wires the wrong action.
     */
    override operator fun invoke(composer: Composer, i: Int) {
        mineScreenContent(
            this.model,
            this.values,
            this.block0,
            this.block1,
            this.block2,
            this.block3,
            this.block4,
            this.block5,
            this.block6,
            this.block7,
            this.block8,
            this.block9,
            this.block10,
            this.block11,
            this.block12,
            this.block13,
            this.block14,
            this.dirty,
            this.dirty1,
            composer,
            i
        )
    }
}
