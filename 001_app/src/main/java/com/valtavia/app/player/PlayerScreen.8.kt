package com.valtavia.app.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.catalog.Episode
import com.valtavia.core.catalog.Season

// Track list shown inside the side panel's LazyColumn; the first row takes the initial focus.
private fun androidx.compose.foundation.lazy.LazyListScope.sidePanelTracks(
    options: List<TrackOption>,
    panel: PlayerPanel,
    firstItem: FocusRequester,
    onSelectTrack: (TrackKind, TrackOption) -> Unit,
) {
    // With no options, firstItem is never attached.
    items(options.size) { i ->
        val option = options[i]
        // The cast runs only when the row is clicked, so this list must be shown only while the
        // panel is PlayerPanel.Tracks; any other panel makes the click throw. The lambda is
        // remembered against all three inputs so each row keeps the same instance until one of
        // them changes.
        val onClick = remember(onSelectTrack, panel, option) { { onSelectTrack((panel as PlayerPanel.Tracks).kind, option) } }
        PanelRow(
            title = option.label,
            subtitle = null,
            selected = option.selected,
            onClick = onClick,
            modifier = if (i == 0) Modifier.focusRequester(firstItem) else Modifier,
        )
    }
}

// Episode list of the current season, keyed by episode id.
private fun androidx.compose.foundation.lazy.LazyListScope.sidePanelEpisodes(
    season: Season?,
    ep: Playable.SeriesEpisode,
    onSelectEpisode: (Episode) -> Unit,
    firstItem: FocusRequester,
    progress: State<Map<String, Float>>,
) {
    // A null season gives no rows, so firstItem is never attached to anything.
    val episodes = season?.episodes ?: emptyList()
    // Episode ids must be unique within the season, because LazyColumn rejects duplicate keys.
    items(count = episodes.size, key = { episodes[it].id }) { i ->
        val episode = episodes[i]
        SidePanelEpisodeRow(
            episode = episode,
            frac = progress.value["series:${ep.series.id}:${episode.id}"] ?: 0f,
            onClick = onSelectEpisode,
            modifier = if (i == 0) Modifier.focusRequester(firstItem) else Modifier,
        )
    }
}

/**
 * One episode row with its number, title, optional duration and watch-progress marker.
 */
@Composable
private fun SidePanelEpisodeRow(
    episode: Episode,
    frac: Float,
    onClick: (Episode) -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = { onClick(episode) },
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            focusedContainerColor = Color.White.copy(alpha = 0.18f),
            focusedContentColor = Color.White,
        ),
        modifier = modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    "E${episode.number}. ${episode.title}",
                    color = Color.White,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                episode.durationSeconds?.let {
                    // Integer division truncates, so 3599 s shows "59 min" and anything under 60 s
                    // shows "0 min".
                    Text("${it / 60} min", color = FpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
            // At 0.05 through 0.95 inclusive a progress ring is drawn. Above 0.95 a check is
            // drawn, and below 0.05 nothing is. For example, 0.5 gives a half ring, exactly 0.95
            // still gives a ring, and 0.96 gives the check.
            if (frac in 0.05f..0.95f) {
                CircularProgressIndicator(
                    progress = { frac },
                    strokeWidth = 3.dp,
                    color = FpColors.primaryBright,
                    trackColor = FpColors.surfaceRaised,
                    modifier = Modifier.width(28.dp),
                )
            } else if (frac >= 0.95f) {
                Icon(Icons.Filled.Check, contentDescription = "Watched", tint = FpColors.primaryBright)
            }
        }
    }
}

// Content of the card drawn by PanelRow: title, optional subtitle and a check mark when selected.
@Composable
private fun ColumnScope.PanelRowContent(
    selected: Boolean,
    title: String,
    subtitle: String?,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) Text(subtitle, color = FpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        if (selected) Icon(Icons.Filled.Check, contentDescription = null, tint = FpColors.primaryBright)
    }
}
