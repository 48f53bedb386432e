/*
 * Composable destination for the card list screen. It passes the screen a back action that pops
 * the stack and a bind action that navigates to the "account-bind/{type}" route with the chosen
 * type.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.BankCardsScreen

internal class BankCardsDestination(
    private val vm: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        // The type is inserted into the route as is; for example, "CREDIT" navigates to
        // "account-bind/CREDIT". Like onBack, this lambda is remembered per navController.
        val onBind: (String) -> Unit = remember(navController) {
            { type -> navController.navigate("account-bind/$type") }
        }
        BankCardsScreen(
            vm,
            PaddingValues(),
            onBack,
            onBind,
        )
    }
}
