/*
 * Supplies the composable content for the "main" destination. Each MainScaffold callback is wired
 * to a navigate call on the shared NavHostController, so every section opens as its own route on
 * the back stack above "main".
 */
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

    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        MainScaffold(
            vm = vm,
            onWithdraw = { navController.navigate("withdraw") },
            onWithdrawRecords = { navController.navigate("withdraw-records") },
            onLedger = { navController.navigate("wallet-ledger") },
            onBankCards = { navController.navigate("bank-cards") },
            onReferral = { navController.navigate("referral") },
            onTeam = { navController.navigate("team") },
            onStats = { navController.navigate("stats") },
            onProfile = { navController.navigate("profile") },
            onChangePassword = { navController.navigate("change-password") },
            onAcceptSettings = { navController.navigate("accept-settings") },
            onProbe = { navController.navigate("probe") },
            onNotices = { navController.navigate("notices") },
            onMessages = { navController.navigate("messages") },
            onTrainings = { navController.navigate("trainings") },
            onLogout = {
                navController.navigate("login") {
                    // Popping up to and including "main" removes the scaffold from the back stack
                    // before login is pushed, so pressing back from login cannot return to the
                    // signed-in screens.
                    popUpTo("main") { inclusive = true }
                }
            }
        )
    }
}
