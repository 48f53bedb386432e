/*
 * Supplies gradient brushes built from CcColors; each property is a getter, so every read creates
 * a new Brush.
 */
package com.jf.chaincall.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush

/** Light gradient backdrops. */
object TechBrushes {
    /**
     * Three evenly spaced stops place pageBg at the middle and the bottom, so the soft tint fades
     * out over the top half.
     */
    val pageBg: Brush
        get() = Brush.verticalGradient(
            listOf(
                CcColors.primarySoft,
                CcColors.pageBg,
                CcColors.pageBg,
            ),
        )

    /**
     * The end offset is in fixed pixels, not layout size; with clamp tiling, anything beyond it
     * keeps the last colour.
     */
    val authBg: Brush
        get() = Brush.linearGradient(
            colors = listOf(
                CcColors.primary.copy(alpha = 0.18f),
                CcColors.primarySoft,
                CcColors.pageBg,
            ),
            start = Offset.Zero,
            end = Offset(900f, 1400f),
        )

    val hero: Brush
        get() = Brush.linearGradient(
            colors = listOf(CcColors.heroStart, CcColors.heroEnd),
            start = Offset.Zero,
            end = Offset(800f, 400f),
        )
}
