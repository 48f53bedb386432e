/*
 * Holds the app's fixed colour values in one object; Theme.kt maps them into a Material light
 * colour scheme and TechBrushes.kt blends them into gradients.
 */
package com.jf.chaincall.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * App colour palette.
 */
object CcColors {
    val primary = Color(0xFF2B5876)
    val primaryHover = Color(0xFF234A63)
    val primarySoft = Color(0xFFE8EEF3)

    val secondary = Color(0xFF4E7A9A)
    val success = Color(0xFF2F8F6B)
    val warning = Color(0xFFC9852A)
    val danger = Color(0xFFC45C5C)

    val pageBg = Color(0xFFF4F6F8)
    val card = Color(0xFFFFFFFF)
    val border = Color(0xFFE5E9EF)
    val text = Color(0xFF1F2A33)
    val textMuted = Color(0xFF7A8694)

    /**
     * Aliases are getters, so onlineGlow and hairline always follow success and border.
     */
    val onlineGlow get() = success
    val hairline get() = border

    /**
     * These are stored vals copied from primary and primaryHover when the object initialises, and
     * they give the hero gradient its two stops.
     */
    val heroStart = primary
    val heroEnd = primaryHover

    val primaryHairline = Color(0x142B5876)
    val surfaceDark = Color(0xFF1B2A36)
}
