/*
 * Wires the app palette, shapes and type scale into Material 3. LightColors maps CcColors onto
 * scheme roles, using card white as the text colour on filled roles. It makes surfaceTint
 * transparent, so elevated surfaces get no primary-tinted overlay. ChainCallTheme is the root
 * theme. AuthFormTheme reapplies the same scheme but reads shapes and typography from whichever
 * MaterialTheme encloses it. ccOutlinedTextFieldColors gives outlined fields transparent
 * containers, so the backdrop behind them shows through, with primary for the focus, label and
 * cursor colours.
 */
package com.jf.chaincall.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Every surfaceContainer role resolves to card except surfaceContainerHighest, which uses pageBg.
 * As a result, cards, sheets and menus render plain white rather than in tonal shades.
 */
private val LightColors = lightColorScheme(
    primary = CcColors.primary,
    onPrimary = CcColors.card,
    primaryContainer = CcColors.primarySoft,
    onPrimaryContainer = CcColors.primaryHover,
    secondary = CcColors.secondary,
    onSecondary = CcColors.card,
    secondaryContainer = CcColors.primarySoft,
    onSecondaryContainer = CcColors.primaryHover,
    tertiary = CcColors.success,
    onTertiary = CcColors.card,
    background = CcColors.pageBg,
    onBackground = CcColors.text,
    surface = CcColors.card,
    onSurface = CcColors.text,
    surfaceVariant = CcColors.primarySoft,
    onSurfaceVariant = CcColors.textMuted,
    surfaceTint = Color.Transparent,
    inverseSurface = CcColors.surfaceDark,
    inverseOnSurface = CcColors.card,
    error = CcColors.danger,
    onError = CcColors.card,
    outline = CcColors.border,
    outlineVariant = CcColors.hairline,
    scrim = Color.Black,
    surfaceBright = CcColors.card,
    surfaceDim = CcColors.pageBg,
    surfaceContainer = CcColors.card,
    surfaceContainerHigh = CcColors.card,
    surfaceContainerHighest = CcColors.pageBg,
    surfaceContainerLow = CcColors.card,
    surfaceContainerLowest = CcColors.card,
)

@Composable
fun ChainCallTheme(content: @Composable () -> Unit) {
    // The light scheme is used whether or not the system is in dark mode.
    // CcShapes and CcTypography are set only here; AuthFormTheme inherits them when nested inside
    // this theme.
    MaterialTheme(
        colorScheme = LightColors,
        shapes = CcShapes,
        typography = CcTypography,
        content = content,
    )
}

/**
 * Theme for auth forms: the app colours with the enclosing theme's shapes and typography.
 */
@Composable
fun AuthFormTheme(content: @Composable () -> Unit) {
    // MaterialTheme.shapes and typography here return the enclosing theme's values. Outside any
    // MaterialTheme they fall back to Material defaults, not CcShapes or CcTypography.
    MaterialTheme(
        colorScheme = LightColors,
        shapes = MaterialTheme.shapes,
        typography = MaterialTheme.typography,
        content = content,
    )
}

/** Outlined text field colours in the app palette. */
@Composable
fun ccOutlinedTextFieldColors(): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        focusedTextColor = CcColors.text,
        unfocusedTextColor = CcColors.text,
        disabledTextColor = CcColors.textMuted,
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        disabledContainerColor = Color.Transparent,
        focusedBorderColor = CcColors.primary,
        unfocusedBorderColor = CcColors.border,
        disabledBorderColor = CcColors.border,
        focusedLabelColor = CcColors.primary,
        unfocusedLabelColor = CcColors.textMuted,
        disabledLabelColor = CcColors.textMuted,
        cursorColor = CcColors.primary,
    )
