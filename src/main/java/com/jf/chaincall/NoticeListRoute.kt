/*
 * Hosts the notice list screen as a navigation destination, giving it the shared view model and
 * the controller passed at construction.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.mine.NoticeListScreen

class NoticeListRoute(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Padding is empty, and back pops the current entry off the stack.
        NoticeListScreen(
            vm = vm,
            contentPadding = PaddingValues(),
            onBack = { navController.popBackStack() }
        )
    }
}
