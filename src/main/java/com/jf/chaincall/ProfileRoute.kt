/*
 * Renders ProfileScreen for its route with empty padding and a back action that pops the
 * NavHostController back stack.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.mine.ProfileScreen

internal class ProfileRoute(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {

    /**
     * The trailing lambda is ProfileScreen's last parameter and pops this entry.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ProfileScreen(vm, PaddingValues()) { navController.popBackStack() }
    }
}
