/*
 * Wraps TeamScreen as a navigation destination, giving it the shared view model and turning a
 * chosen level into a route push or a back action into a pop.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.mine.TeamScreen

class AppRootTeamComposable(
    private val model: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            // The level is written into the route path, so choosing level 2 navigates to "team/2".
            TeamScreen(
                vm = model,
                contentPadding = PaddingValues(),
                onBack = { navController.popBackStack() },
                onOpenLevel = { level -> navController.navigate("team/$level") }
            )
    }
}
