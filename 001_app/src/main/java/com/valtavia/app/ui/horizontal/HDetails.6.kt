package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.catalog.Episode
import com.valtavia.core.catalog.Season
import com.valtavia.core.catalog.Series
import com.valtavia.core.catalog.SeriesDetails

// Season tabs of the series detail screen: one chip per season.
internal fun LazyListScope.seasonChipRow(
    details: SeriesDetails,
    seasonIndex: MutableIntState,
    selected: Int?,
) {
    items(details.seasons.size) { i ->
        seasonChip(selected, seasonIndex, details, i)
    }
}

// Episode row of the selected season, keyed by episode id.
internal fun LazyListScope.episodeRow(
    season: Season,
    details: SeriesDetails,
    series: Series,
    onPlay: (Episode) -> Unit,
    progress: Map<String, Long>,
) {
    items(
        season.episodes,
        key = { episodeKey(it) },
    ) { episode -> hSeriesDetailEpisodeCard(episode, series, onPlay, progress, details) }
}

@Composable
internal fun LazyItemScope.seasonChip(
    selected: Int?,
    seasonIndex: MutableIntState,
    details: SeriesDetails,
    i: Int,
): Unit {
    // A null selection highlights no chip. A click writes only seasonIndex, so the highlight moves
    // only once the caller passes the new index back as selected.
    val active = selected != null && i == selected
    // Corner radius is capped at half the chip's size, so 999dp gives the 46dp-tall chip a full
    // pill shape.
    HFocusable(
        onClick = { seasonIndex.intValue = i },
        modifier = Modifier.height(46.dp),
        shape = RoundedCornerShape(999.dp),
        selected = active,
        focusedBackground = FpColors.chipSelected,
    ) {
        androidx.compose.material3.Text(
            "Season ${details.seasons[i].seasonNumber}",
            color = if (active) FpColors.chipSelectedContent else FpColors.textPrimary,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp),
        )
    }
}

/**
 * Episode ids become lazy-list keys, so they must be unique within one season; Compose rejects
 * duplicate keys.
 */
private fun episodeKey(
    it: Episode,
): Any = it.id
