/*
 * Shows one day's income, reading the day from the back-stack entry's arguments and handing it to
 * the screen along with the shared view model.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.mine.IncomeDayScreen

class IncomeDayRoute(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If the entry has no arguments or no "day" key, this yields an empty string instead of
        // null.
        val dateStr = entry.arguments?.getString("day").orEmpty()
        IncomeDayScreen(
            vm = vm,
            day = dateStr,
            contentPadding = PaddingValues(),
            onBack = { navController.popBackStack() }
        )
    }
}
