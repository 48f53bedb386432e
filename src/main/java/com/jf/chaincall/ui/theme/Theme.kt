package com.jf.chaincall.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Every surfaceContainer role maps to Card or PageBg, so Material containers look flat rather than
 * tonal.
 */
private val LightColors = lightColorScheme(
    primary = CcColors.Primary,
    onPrimary = CcColors.Card,
    primaryContainer = CcColors.PrimarySoft,
    onPrimaryContainer = CcColors.PrimaryHover,
    secondary = CcColors.Secondary,
    onSecondary = CcColors.Card,
    secondaryContainer = CcColors.PrimarySoft,
    onSecondaryContainer = CcColors.PrimaryHover,
    tertiary = CcColors.Success,
    onTertiary = CcColors.Card,
    background = CcColors.PageBg,
    onBackground = CcColors.Text,
    surface = CcColors.Card,
    onSurface = CcColors.Text,
    surfaceVariant = CcColors.PrimarySoft,
    onSurfaceVariant = CcColors.TextMuted,
    surfaceTint = Color.Transparent,
    inverseSurface = CcColors.SurfaceDark,
    inverseOnSurface = CcColors.Card,
    error = CcColors.Danger,
    onError = CcColors.Card,
    outline = CcColors.Border,
    outlineVariant = CcColors.Hairline,
    scrim = Color.Black,
    surfaceBright = CcColors.Card,
    surfaceDim = CcColors.PageBg,
    surfaceContainer = CcColors.Card,
    surfaceContainerHigh = CcColors.Card,
    surfaceContainerHighest = CcColors.PageBg,
    surfaceContainerLow = CcColors.Card,
    surfaceContainerLowest = CcColors.Card,
)

@Composable
fun ChaincallAgentTheme(content: @Composable () -> Unit) {
    // The light scheme is used whether or not the system is in dark mode.
    val scheme = LightColors

    // CcShapes and CcTypography are set only here; AuthFormTheme inherits them when nested inside
    // this theme.
    MaterialTheme(
        colorScheme = scheme,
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
    val scheme = LightColors

    // Shapes and typography are read from the enclosing theme before this one applies; with no
    // enclosing theme they are the Material defaults.
    MaterialTheme(
        colorScheme = scheme,
        shapes = MaterialTheme.shapes,
        typography = MaterialTheme.typography,
        content = content,
    )
}

/** Outlined text field colours in the app palette. */
@Composable
fun ccOutlinedTextFieldColors(): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        focusedTextColor = CcColors.Text,
        unfocusedTextColor = CcColors.Text,
        disabledTextColor = CcColors.TextMuted,
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        disabledContainerColor = Color.Transparent,
        focusedBorderColor = CcColors.Primary,
        unfocusedBorderColor = CcColors.Border,
        disabledBorderColor = CcColors.Border,
        focusedLabelColor = CcColors.Primary,
        unfocusedLabelColor = CcColors.TextMuted,
        disabledLabelColor = CcColors.TextMuted,
        cursorColor = CcColors.Primary,
    )
