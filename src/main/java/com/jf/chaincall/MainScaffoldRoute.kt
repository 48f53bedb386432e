package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.main.MainScaffold

internal class MainScaffoldRoute(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {

    /**
     * Each callback pushes a destination by its route string. These strings must match routes
     * registered in the nav graph, otherwise navigate throws IllegalArgumentException.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        MainScaffold(
            vm = vm,
            onGoWithdraw = { navController.navigate("withdraw") },
            onGoWithdrawRecords = { navController.navigate("withdraw-records") },
            onGoWalletLedger = { navController.navigate("wallet-ledger") },
            onGoBankCards = { navController.navigate("bank-cards") },
            onGoReferral = { navController.navigate("referral") },
            onGoTeam = { navController.navigate("team") },
            onGoStats = { navController.navigate("stats") },
            onGoProfile = { navController.navigate("profile") },
            onGoChangePassword = { navController.navigate("change-password") },
            onGoAcceptSettings = { navController.navigate("accept-settings") },
            onGoProbe = { navController.navigate("probe") },
            onGoNoticeHistory = { navController.navigate("notices") },
            onGoMessageHistory = { navController.navigate("messages") },
            onGoTrainings = { navController.navigate("trainings") },
            onLoggedOut = {
                navController.navigate("login") {
                    // Removing "main" and everything above it means pressing back on login cannot
                    // return to the logged-in scaffold.
                    popUpTo("main") { inclusive = true }
                }
            }
        )
    }
}
