/*
 * Shows the training list and turns a chosen item's id into navigation to the training/{id} route,
 * pushing one back-stack entry each time an item is opened.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.mine.TrainingListScreen

class TrainingListRoute(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Id 42 becomes the route training/42, and back pops the top entry to return to the entry
        // below.
        TrainingListScreen(
            vm = vm,
            contentPadding = PaddingValues(),
            onBack = { navController.popBackStack() },
            onOpen = { id: Long -> navController.navigate("training/$id") }
        )
    }
}
