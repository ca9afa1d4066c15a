package com.valtavia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Live doubles as the error color, so error states and live markers share one color.
 */
private val FpColorScheme = darkColorScheme(
    primary = FpColors.Primary,
    onPrimary = FpColors.TextPrimary,
    secondary = FpColors.Accent,
    onSecondary = FpColors.TextOnLight,
    background = FpColors.Background,
    onBackground = FpColors.TextPrimary,
    surface = FpColors.Surface,
    onSurface = FpColors.TextPrimary,
    surfaceVariant = FpColors.SurfaceRaised,
    onSurfaceVariant = FpColors.TextSecondary,
    error = FpColors.Live,
    outline = FpColors.Border,
)

/** ValtaVia theme: dark color scheme, Sora + Inter. */
@Composable
fun ValtaViaTheme(content: @Composable () -> Unit) {
    // The color scheme is built once, but fpTypography runs on every recomposition because its
    // fonts resolve in composition.
    MaterialTheme(
        colorScheme = FpColorScheme,
        typography = fpTypography(),
        content = content,
    )
}
