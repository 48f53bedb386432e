/*
 * Wraps ReferralCodeScreen as a navigation destination, giving it the shared view model and a back
 * action that returns to whichever destination opened it.
 */
package com.jf.chaincall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.mine.ReferralCodeScreen

class AppRootReferralCodeComposable(
    private val model: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // An empty PaddingValues gives the screen no outer inset; popBackStack drops only this
        // entry.
        ReferralCodeScreen(model, PaddingValues(), onBack =  {
            navController.popBackStack()
        })
    }
}
