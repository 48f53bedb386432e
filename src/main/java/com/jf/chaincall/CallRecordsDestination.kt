/*
 * Composable destination that shows the call records screen with the shared view model, empty
 * padding and a back action that pops the navigation stack.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.CallRecordsScreen

internal class CallRecordsDestination(
    private val vm: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on navController, so recomposition reuses one callback instance until the
        // controller instance changes.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        CallRecordsScreen(
            vm,
            PaddingValues(),
            onBack,
        )
    }
}
