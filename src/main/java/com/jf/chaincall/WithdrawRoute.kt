/*
 * Hosts WithdrawScreen with empty padding; back pops the stack, while records and accounts open
 * the "withdraw-records" and "bank-cards" routes.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.WithdrawScreen

internal class WithdrawRoute(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {

    /**
     * These navigate calls push on top of this entry, so going back from records or bank cards
     * returns to this screen.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        WithdrawScreen(
            vm = vm,
            contentPadding = PaddingValues(),
            onBack = { navController.popBackStack() },
            onRecords = { navController.navigate("withdraw-records") },
            onAccounts = { navController.navigate("bank-cards") },
        )
    }
}
