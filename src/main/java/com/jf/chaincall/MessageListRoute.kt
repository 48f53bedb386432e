/*
 * Hosts the message list screen as a navigation destination, using the shared view model and
 * controller given at construction.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.mine.MessageListScreen

class MessageListRoute(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // No padding is passed, and back pops the top entry.
        MessageListScreen(
            vm = vm,
            contentPadding = PaddingValues(),
            onBack = { navController.popBackStack() }
        )
    }
}
