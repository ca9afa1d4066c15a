package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.i18n.tr
import com.valtavia.app.player.episodeTitle
import com.valtavia.app.ui.components.FpArtwork
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.vertical.SmallTag
import com.valtavia.app.ui.vertical.ThinProgress
import com.valtavia.core.catalog.Episode
import com.valtavia.core.catalog.Series

// Episode number and duration tags over the artwork, plus a progress bar when the episode was started.
@Composable
private fun BoxScope.episodeCardOverlay(e: Episode, p: WatchProgress?) {
    SmallTag(tr("E{0}", e.number), Modifier.align(Alignment.TopStart).padding(8.dp))
    // The duration tag appears only when the duration is known. Seconds are truncated to whole
    // minutes: 150 s shows 2, and under 60 s shows 0.
    e.durationSeconds?.let { sec ->
        SmallTag(tr("{0} min", sec / 60), Modifier.align(Alignment.BottomEnd).padding(8.dp))
    }
    if (p != null) {
        // A finished episode always shows a full bar, whatever its stored fraction.
        ThinProgress(
            if (p.finished) 1f else p.fraction,
            Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
        )
    }
}

// Artwork on top, then the episode title and its watch status.
@Composable
private fun episodeCardContent(series: Series, e: Episode, p: WatchProgress?) {
    Column {
        FpArtwork(
            e.imageUrl,
            series.name + e.number,
            RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
            Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            crossfade = false,
        ) { episodeCardOverlay(e, p) }
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(
                episodeTitle(e, series.name),
                color = FpColors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val label = when {
                // Finished is checked before resumable, so a finished episode reads "Assistido"
                // even if it is also resumable. With no progress at all the label is "Novo".
                p?.finished == true -> tr("Assistido")
                // Integer division rounds the remaining time down, and the minimum of 1 keeps a
                // resumable episode from showing 0: 90,000 ms left gives 1, and 30,000 ms gives 0,
                // which is raised to 1.
                p?.resumable == true -> tr("Faltam {0} min", ((p.durationMs - p.positionMs) / 60_000L).coerceAtLeast(1L))
                else -> tr("Novo")
            }
            Text(label, color = FpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
