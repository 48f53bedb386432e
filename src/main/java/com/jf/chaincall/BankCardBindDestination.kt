/*
 * Composable destination that opens the bind screen with the fixed type "BANK" and never reads
 * route arguments. Back pops the navigation stack.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.BankCardBindScreen

internal class BankCardBindDestination(
    private val vm: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Remembered with navController as key, so the screen gets the same callback instance on
        // each recomposition.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        BankCardBindScreen(
            vm,
            PaddingValues(),
            onBack,
            "BANK",
        )
    }
}
