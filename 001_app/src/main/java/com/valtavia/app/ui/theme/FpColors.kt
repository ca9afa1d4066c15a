package com.valtavia.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * ValtaVia palette: blue brand colors on dark surfaces.
 */
object FpColors {
    // Surfaces
    val Background = Color(0xFF050A14)
    val BackgroundGlow = Color(0xFF0E2A63)
    /**
     * Surface, SurfaceRaised and Border back the theme's surface, surfaceVariant and outline
     * roles.
     */
    val Surface = Color(0xFF0E1A33)
    val SurfaceRaised = Color(0xFF14234A)
    val Border = Color(0xFF1F2E52)

    // Brand
    val Primary = Color(0xFF1E88FF)
    val PrimaryBright = Color(0xFF3FB6FF)
    val PrimaryDeep = Color(0xFF1E5BFF)
    val Accent = Color(0xFF5CB8FF)

    // Text
    val TextPrimary = Color(0xFFF4F7FC)
    val TextSecondary = Color(0xFF8C9BBC)
    /**
     * Dark text for light fills; the theme uses it as onSecondary, on top of Accent.
     */
    val TextOnLight = Color(0xFF0A1428)

    // Semantic
    val Live = Color(0xFFFF4D5E)
    val Success = Color(0xFF2ED47A)
    val Warning = Color(0xFFF5A524)
    val Rating = Color(0xFFF5B83D)

    // Chip states
    val ChipSelected = Color(0xFFEEF3FC)
}
