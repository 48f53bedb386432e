/*
 * Paints a full-screen page background and then puts the caller's content on top, aligned to the
 * top-start corner by default. The auth flag picks the background brush, and the grid flag adds a
 * faint dashed line overlay drawn before the content.
 */
package com.jf.chaincall.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.unit.dp

import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.ui.theme.TechBrushes

@Composable
fun TechScaffoldBg(
    modifier: Modifier = Modifier,
    auth: Boolean = false,
    grid: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier
            .fillMaxSize()
            .background(if (auth) TechBrushes.authBg else TechBrushes.pageBg),
        contentAlignment = Alignment.TopStart,
    ) {
        if (grid) {
            // Faint dashed grid: vertical lines span the full height, horizontal lines only the top 45%.
            Canvas(Modifier.fillMaxSize()) {
                // Spacing is set in dp and converted, so it keeps the same physical size on any
                // screen; at density 2 the step is 56px, and a 1080px width gets vertical lines at
                // 0, 56, …, 1064, which is 20 lines.
                val step = 28.dp.toPx()
                val lineColor = CcColors.primary.copy(alpha = 0.04f)
                // The dash pattern is 6px on and 10px off in raw pixels, not dp.
                val dash = PathEffect.dashPathEffect(floatArrayOf(6f, 10f), 0f)
                var x = 0f
                while (x < size.width) {
                    drawLine(lineColor, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f, pathEffect = dash)
                    x += step
                }
                var y = 0f
                while (y < size.height * 0.45f) {
                    drawLine(lineColor, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f, pathEffect = dash)
                    y += step
                }
            }
        }
        // Content is called after the Canvas, so it draws above the grid.
        content()
    }
}
