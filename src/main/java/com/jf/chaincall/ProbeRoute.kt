/*
 * Hosts the probe screen as a navigation destination, using the shared view model captured at
 * construction.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.probe.ProbeScreen

class ProbeRoute(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The screen gets zero padding, and its back action pops the top back-stack entry from the
        // controller.
        ProbeScreen(
            vm = vm,
            contentPadding = PaddingValues(),
            onBack = { navController.popBackStack() }
        )
    }
}
