package com.valtavia.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * ValtaVia palette: blue brand colors on dark surfaces.
 */
object FpColors {
    // Surfaces
    val background = Color(0xFF050A14)
    val backgroundGlow = Color(0xFF0E2A63)
    /**
     * surface, surfaceRaised and border back the theme's surface, surfaceVariant and outline
     * roles.
     */
    val surface = Color(0xFF0E1A33)
    val surfaceRaised = Color(0xFF14234A)
    val border = Color(0xFF1F2E52)

    // Brand
    val primary = Color(0xFF1E88FF)
    val primaryBright = Color(0xFF3FB6FF)
    val primaryDeep = Color(0xFF1E5BFF)
    val accent = Color(0xFF5CB8FF)

    // Text
    val textPrimary = Color(0xFFF4F7FC)
    val textSecondary = Color(0xFF8C9BBC)
    /**
     * Dark text for light fills; the theme uses it as onSecondary, on top of accent.
     */
    val textOnLight = Color(0xFF0A1428)
    /** Dimmer than textSecondary: hints and inactive labels. */
    val textMuted = Color(0xFF5D6B8A)

    // Semantic
    val live = Color(0xFFFF4D5E)
    val success = Color(0xFF2ED47A)
    val warning = Color(0xFFF5A524)
    val rating = Color(0xFFF5B83D)

    // Chip states
    val chipSelected = Color(0xFFEEF3FC)
    val chipSelectedContent = textOnLight
}

/** Corner radii shared by the cards. */
object FpRadius {
    val card = 14.dp
}
