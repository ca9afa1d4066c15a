/*
 * Draws artwork in Compose with a fallback. placeholderBrush maps a string to one of seven fixed
 * gradient pairs, and FpArtwork paints that gradient behind a Coil-loaded image, switching to a
 * titled placeholder once loading fails. The failure flag lives in composition state keyed on the
 * URL, so a new URL gets a fresh load attempt.
 */
package com.valtavia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlin.math.absoluteValue

/**
 * Each pair holds the top and bottom colours as ARGB longs for Color(Long).
 */
private val placeholderGradients = listOf(
    0xFFB23A3A to 0xFF4A1414,
    0xFFC08A2E to 0xFF4A3010,
    0xFF5A6272 to 0xFF1F232B,
    0xFF2186FF to 0xFF0E2A63,
    0xFF2E8B57 to 0xFF0F3A22,
    0xFF6A4FC8 to 0xFF2A1C5A,
    0xFF167786 to 0xFF0B2E36,
)

/**
 * Deterministic vertical gradient picked from the hash of [seed], so the same
 * seed always gets the same placeholder colours.
 */
fun placeholderBrush(seed: String): Brush {
    // The index comes from the hash modulo the list size: a seed whose hashCode is 10 gives 10 % 7
    // = 3, the fourth pair.
    val (top, bottom) =
        placeholderGradients[seed.hashCode().absoluteValue % placeholderGradients.size]
    return Brush.verticalGradient(listOf(Color(top), Color(bottom)))
}

/**
 * Artwork surface: loads [url] into a [shape]-clipped frame drawn over a
 * deterministic gradient, and shows the title on that gradient when there's
 * no URL or the image fails to load. The failed state is remembered per [url].
 */
@Composable
fun FpArtwork(
    url: String?,
    title: String,
    shape: Shape,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
    showTitleOnPlaceholder: Boolean = true,
    contentScale: ContentScale = ContentScale.Crop,
    overlay: @Composable BoxScope.() -> Unit = {},
) {
    // Keying remember on url resets the flag to false whenever the URL changes; onError setting it
    // true triggers recomposition that drops the image.
    var failed by remember(url) { mutableStateOf(false) }

    // Clipping comes before the background so the gradient follows the shape, and it shows while
    // the image loads.
    Box(
        modifier = modifier
            .clip(shape)
            .background(placeholderBrush(title)),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null URL skips loading entirely and goes straight to the placeholder branch.
        if (url != null && !failed) {
            AsyncImage(
                model = url,
                contentDescription = title,
                contentScale = contentScale,
                modifier = Modifier.fillMaxSize(),
                onError = { failed = true },
            )
        } else if (showTitleOnPlaceholder) {
            // With showTitleOnPlaceholder false, the placeholder is the bare gradient.
            Text(
                text = title,
                style = titleStyle,
                color = Color.White,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(12.dp),
            )
        }
        // Called in every state and last, so overlay content stacks above the image or title.
        overlay()
    }
}
