package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.valtavia.app.player.label
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.catalog.SeriesDetails

// Fades the backdrop out towards the left and bottom edges.
private fun drawBackdropGradient(contentDrawScope: ContentDrawScope) {
    // Content must be drawn first, because DstIn keeps only pixels already drawn, scaled by each
    // gradient's alpha.
    contentDrawScope.drawContent()
    // Alpha rises from 0 at the left edge to 1 at the midpoint, so the left half fades in and the
    // right half stays opaque.
    contentDrawScope.drawRect(
        brush = Brush.horizontalGradient(
            0f to Color.Transparent,
            0.5f to Color.Black,
        ),
        blendMode = BlendMode.DstIn,
    )
    // Stacks on the first mask: the top half is untouched and the lower half fades out towards the
    // bottom edge.
    contentDrawScope.drawRect(
        brush = Brush.verticalGradient(
            0.5f to Color.Black,
            1f to Color.Transparent,
        ),
        blendMode = BlendMode.DstIn,
    )
}

@Composable
private fun DetailButtonContent(
    text: String,
    icon: ImageVector?,
    iconTint: Color,
) {
    Row(
        modifier = Modifier.padding(horizontal = 22.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = iconTint,
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(
            text = text,
            color = Color.White,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

private fun openTrailer(
    uri: UriHandler,
    id: String,
) {
    val url = if (id.startsWith("http")) id else "https://www.youtube.com/watch?v=$id"
    // Failures to open the link are ignored.
    runCatching { uri.openUri(url) }
}

private fun selectSeason(
    index: Int,
    seasonIndex: MutableIntState,
) {
    // No bounds check; callers must pass a valid season index.
    seasonIndex.intValue = index
}

@Composable
private fun SeasonTab(
    details: SeriesDetails,
    index: Int,
    selected: Int?,
) {
    Row(
        modifier = Modifier.padding(horizontal = 22.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // index must be within details.seasons; a null selected highlights no tab.
        Text(
            text = label(details.seasons[index]),
            color = if (selected != null && index == selected) FpColors.textOnLight else FpColors.textPrimary,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
