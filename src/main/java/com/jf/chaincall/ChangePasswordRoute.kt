package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.mine.ChangePasswordScreen

internal class ChangePasswordRoute(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {

    /**
     * onSaved does nothing here, so a successful save leaves this screen open; only onBack pops
     * the back stack.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ChangePasswordScreen(
            vm = vm,
            padding = PaddingValues(),
            onBack = { navController.popBackStack() },
            onSaved = {}
        )
    }
}
