package com.jf.chaincall.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * App colour palette.
 */
object CcColors {
    /**
     * Aliases are getters, so OnlineGlow and Hairline always follow Success and Border.
     */
    val Primary = Color(0xFF2B5876)
    val PrimaryHover = Color(0xFF234A63)
    val PrimarySoft = Color(0xFFE8EEF3)

    val Secondary = Color(0xFF4E7A9A)
    val Success = Color(0xFF2F8F6B)
    val Warning = Color(0xFFC9852A)
    val Danger = Color(0xFFC45C5C)

    val PageBg = Color(0xFFF4F6F8)
    val Card = Color(0xFFFFFFFF)
    val Border = Color(0xFFE5E9EF)
    val Text = Color(0xFF1F2A33)
    val TextMuted = Color(0xFF7A8694)

    val OnlineGlow get() = Success
    val Hairline get() = Border

    val HeroStart = Primary
    val HeroEnd = PrimaryHover

    /**
     * Primary's RGB at alpha 0x14, about 8% opacity (20/255).
     */
    val PrimaryHairline = Color(0x142B5876)
    val SurfaceDark = Color(0xFF1B2A36)
}
