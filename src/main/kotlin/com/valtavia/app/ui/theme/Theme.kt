/*
 * Turns the FpColors palette into a Material 3 dark color scheme and wraps content in
 * MaterialTheme with it and the Sora/Inter typography.
 */
package com.valtavia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here keep the darkColorScheme defaults; the error role takes the live color.
 */
private val FpColorScheme = darkColorScheme(
    primary = FpColors.primary,
    onPrimary = FpColors.textPrimary,
    secondary = FpColors.accent,
    onSecondary = FpColors.textOnLight,
    background = FpColors.background,
    onBackground = FpColors.textPrimary,
    surface = FpColors.surface,
    onSurface = FpColors.textPrimary,
    surfaceVariant = FpColors.surfaceRaised,
    onSurfaceVariant = FpColors.textSecondary,
    error = FpColors.live,
    outline = FpColors.border,
)

/** ValtaVia theme: dark color scheme, Sora + Inter. */
@Composable
fun ValtaViaTheme(content: @Composable () -> Unit) {
    // fpTypography is composable, so it is called here during composition instead of being stored
    // in a file-level value like the color scheme.
    MaterialTheme(
        colorScheme = FpColorScheme,
        typography = fpTypography(),
        content = content,
    )
}
