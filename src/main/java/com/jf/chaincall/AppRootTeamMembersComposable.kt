/*
 * Wraps TeamMembersScreen as a navigation destination, reading the level from the back-stack
 * entry's arguments and handing it to the screen with the shared view model.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.mine.TeamMembersScreen

class AppRootTeamMembersComposable(
    private val model: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Falls back to level 1 when the route carries no arguments
        val level = entry.arguments?.getInt("level") ?: 1
        // Bundle.getInt returns 0 for a missing key, so only a null bundle gives 1, and a bundle
        // without "level" gives 0.
        TeamMembersScreen(
            vm = model,
            level = level,
            contentPadding = PaddingValues(),
            onBack = { navController.popBackStack() }
        )
    }
}
