/*
 * Wraps LoginScreen as a navigation destination, giving it the shared view model and turning its
 * two callbacks into moves to the "main" or "register" routes.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.LoginScreen

class AppRootLoginComposable(
    private val model: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LoginScreen(model, {
            navController.navigate("main") {
                // Removing "login" as well means Back from main cannot return to the login form.
                popUpTo("login") { inclusive = true }
            }
        }, {
            navController.navigate("register")
        })
    }
}
