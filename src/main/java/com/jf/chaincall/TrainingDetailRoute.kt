/*
 * Shows TrainingDetailScreen for the training whose Long id arrives as a navigation argument, with
 * a back action that pops the stack.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.mine.TrainingDetailScreen

internal class TrainingDetailRoute(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {

    /**
     * The id is 0L when the arguments bundle is null, and also when its "id" key is missing,
     * because Bundle.getLong defaults to 0.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        val id = entry.arguments?.getLong("id") ?: 0L
        TrainingDetailScreen(vm, id, PaddingValues()) { navController.popBackStack() }
    }
}
