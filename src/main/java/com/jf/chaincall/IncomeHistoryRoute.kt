/*
 * Shows the income history screen and turns a day selection into navigation to the per-day route,
 * so each chosen day pushes a new back-stack entry.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.mine.IncomeHistoryScreen

class IncomeHistoryRoute(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A date string d is placed unchanged into the route income-day/d, and back pops the top
        // entry.
        IncomeHistoryScreen(
            vm = vm,
            contentPadding = PaddingValues(),
            onBack = { navController.popBackStack() },
            onDay = { date -> navController.navigate("income-day/$date") }
        )
    }
}
