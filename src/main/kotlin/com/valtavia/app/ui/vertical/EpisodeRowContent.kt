/*
 * Lays out one episode row: a fixed-width 16:9 artwork thumbnail carrying the duration and
 * progress overlay, then a column with the numbered title and a status line chosen from watch
 * progress.
 */
package com.valtavia.app.ui.vertical

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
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
import com.valtavia.core.catalog.Episode
import com.valtavia.core.catalog.Series

@Composable
internal fun EpisodeRowContent(episode: Episode, series: Series, progress: WatchProgress?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The trailing lambda must have a BoxScope receiver, which EpisodeArtworkOverlay needs for
        // its align modifiers.
        FpArtwork(
            url = episode.imageUrl,
            title = series.name + episode.number,
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.width(128.dp).aspectRatio(16f / 9f),
            showTitleOnPlaceholder = false
        ) { EpisodeArtworkOverlay(episode, progress) }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all width left after the 128dp image and 14dp spacer.
        Column(Modifier.weight(1f)) {
            Text(
                "${episode.number}. ${episodeTitle(episode, series.name)}",
                color = FpColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                when {
                    progress?.finished == true -> tr("Assistido")
                    // Remaining milliseconds floor to whole minutes: a 2,000,000 ms duration minus
                    // a 500,000 ms position gives 1,500,000, shown as 25.
                    progress?.resumable == true -> tr("Faltam {0} min", (progress.durationMs - progress.positionMs) / 60000)
                    else -> tr("Novo")
                },
                color = FpColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
