/*
 * Gives the whole screen content to Compose, drawing AppRoot inside ChainCallTheme so the theme
 * applies to everything AppRoot shows.
 */
package com.jf.chaincall

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.jf.chaincall.ui.theme.ChainCallTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ChainCallTheme {
                AppRoot()
            }
        }
    }
}
