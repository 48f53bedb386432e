/*
 * Wraps the accept-settings screen as a navigation destination whose content takes an animation
 * scope and a back-stack entry, and passes in the shared view model.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.mine.AcceptSettingsScreen

class AcceptSettingsRoute(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The screen gets zero padding, and its back action pops the top back-stack entry.
        AcceptSettingsScreen(
            vm = vm,
            contentPadding = PaddingValues(),
            onBack = { navController.popBackStack() }
        )
    }
}
