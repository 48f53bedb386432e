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
     * onChanged does nothing here: a successful change ends the session, and AppRoot's loggedIn
     * watcher then moves to login; onBack pops the back stack.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ChangePasswordScreen(
            vm = vm,
            contentPadding = PaddingValues(),
            onBack = { navController.popBackStack() },
            onChanged = {}
        )
    }
}
