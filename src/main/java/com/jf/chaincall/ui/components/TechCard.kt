/*
 * Draws a full-width Material 3 card with the app's card colour, a 1dp hairline border and 1dp
 * elevation, and places the caller's content in a padded column. A 3dp accent strip can appear
 * across the top when accentTop is true. A 3dp status strip can appear along the left edge when
 * statusBarColor is non-null. The left strip is overlaid on the body, not laid out beside it.
 */
package com.jf.chaincall.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jf.chaincall.ui.theme.CcColors

/**
 * 科技感卡片
 * @param accentTop 顶部强调色条
 * @param statusBarColor 左侧状态色条
 */
@Composable
fun TechCard(
    modifier: Modifier = Modifier,
    accentTop: Boolean = false,
    accentColor: Color = CcColors.primary,
    statusBarColor: Color? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The caller's modifier gets fillMaxWidth added after it, so the card always asks for the full
    // width it is offered.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = CcColors.card),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        border = BorderStroke(1.dp, CcColors.hairline)
    ) {
        // The Column stacks the top strip above the body, so the top strip spans the full width,
        // including the area above the left strip.
        Column {
            // Top accent bar (3dp)
            if (accentTop) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(accentColor)
                )
            }

            // Card body with optional left status bar
            Box(modifier = Modifier.fillMaxWidth()) {
                // The start padding is 19dp, which is the 16dp default plus the 3dp strip width.
                // This keeps the content 16dp clear of the overlaid strip.
                Column(
                    modifier = Modifier.padding(
                        start = if (statusBarColor != null) 19.dp else 16.dp,
                        end = 16.dp,
                        top = 16.dp,
                        bottom = 16.dp
                    )
                ) {
                    content()
                }

                // Left status bar
                if (statusBarColor != null) {
                    // matchParentSize gives the strip the body's measured height without changing
                    // that height. wrapContentWidth(Start) then lets width(3.dp) pin the strip to
                    // the left edge instead of centring it.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .wrapContentWidth(Alignment.Start)
                            .width(3.dp)
                            .background(statusBarColor)
                    )
                }
            }
        }
    }
}
