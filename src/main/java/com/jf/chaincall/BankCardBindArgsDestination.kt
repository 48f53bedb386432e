/*
 * Composable navigation destination that reads the "type" argument from its back-stack entry,
 * defaulting to "BANK", and shows the bind screen with it. It also passes the shared view model,
 * empty padding and a back action that pops the navigation stack.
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

internal class BankCardBindArgsDestination(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on navController, so recompositions reuse one callback until the controller
        // instance changes.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        // Route argument "type"; falls back to "BANK" when absent
        val type = entry.arguments?.getString("type") ?: "BANK"
        BankCardBindScreen(
            vm,
            PaddingValues(),
            onBack,
            type,
        )
    }
}
