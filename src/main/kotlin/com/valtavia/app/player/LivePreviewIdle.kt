/*
 * Draws a static placeholder for a live preview: a box clipped to the given corner radius and
 * filled with a dark blue linear gradient, with a circular primary-colored play button centered on
 * top. The playButtonSize parameter sets both the circle and, proportionally, the arrow inside it.
 * The shown code attaches no click handling, so any interaction must come through the caller's
 * modifier.
 */
package com.valtavia.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.theme.FpColors

/**
 * The idle cover of a live preview: a dark gradient with a centered play button, clipped to
 * [cornerRadius] like the preview it stands for.
 */
@Composable
fun LivePreviewIdle(
    modifier: Modifier = Modifier,
    playButtonSize: Dp = 64.dp,
    cornerRadius: Dp = 0.dp,
) {
    // Clipping is applied before the background, so the gradient is painted only inside the
    // rounded shape; with the default 0.dp radius the corners stay square.
    Box(
        modifier = modifier.clip(RoundedCornerShape(cornerRadius)).background(
            Brush.linearGradient(
                colors = listOf(Color(0xFF173E86), Color(0xFF0B1D45)),
            ),
        ),
    ) {
        // Primary-colored circle with play arrow, centered
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(playButtonSize)
                .shadow(
                    elevation = 24.dp,
                    shape = CircleShape,
                    ambientColor = FpColors.primary,
                    spotColor = FpColors.primary,
                )
                .background(FpColors.primary, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The arrow is 55% of the button, e.g. 35.2dp inside the default 64dp circle, and its
            // description goes through tr.
            Icon(
                Icons.Default.PlayArrow,
                contentDescription = tr("Ver prévia"),
                modifier = Modifier.size(playButtonSize * 0.55f),
                tint = Color.White,
            )
        }
    }
}
