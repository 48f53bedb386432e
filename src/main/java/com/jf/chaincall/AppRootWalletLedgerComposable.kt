/*
 * Wraps WalletLedgerScreen as a navigation destination, giving it the shared view model and a back
 * action that returns to the previous entry.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.mine.WalletLedgerScreen

class AppRootWalletLedgerComposable(
    private val model: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // An empty PaddingValues gives the ledger no outer inset; back pops only this entry.
        WalletLedgerScreen(
            vm = model,
            contentPadding = PaddingValues(),
            onBack = {
                navController.popBackStack()
            }
        )
    }
}
