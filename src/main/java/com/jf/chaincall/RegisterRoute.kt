package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.RegisterScreen

/**
 * Scope and entry are not read; the signature matches the other route classes.
 */
class RegisterRoute(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops only this entry; unlike onSuccess, it leaves the login entry in place.
        RegisterScreen(
            vm = vm,
            onSuccess = {
                // Go to main and drop the login screen from the back stack.
                navController.navigate("main") { popUpTo("login") { inclusive = true } }
            },
            onBack = { navController.popBackStack() }
        )
    }
}
