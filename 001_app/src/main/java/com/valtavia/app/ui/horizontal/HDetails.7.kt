package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.OndemandVideo
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.valtavia.app.data.WatchKind
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.i18n.tr
import com.valtavia.app.player.Playable
import com.valtavia.app.ui.SeriesDetailsState
import com.valtavia.app.ui.components.mouseDragScroll
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.catalog.Episode
import com.valtavia.core.catalog.Series
import com.valtavia.core.catalog.SeriesDetails

// Body of the series detail screen: backdrop, header, metadata, action buttons,
// and the season and episode rows.
@Composable
private fun BoxScope.HSeriesDetailContent(
    series: Series,
    state: SeriesDetailsState?,
    details: SeriesDetails?,
    selected: Int?,
    progress: Map<String, WatchProgress>,
    onPlay: (Playable) -> Unit,
    onBack: () -> Unit,
    categoryName: String?,
    mainEpisode: Episode?,
    lastWatched: Pair<*, *>?,
    mainFocus: FocusRequester,
    favorite: Boolean,
    onToggleFavorite: () -> Unit,
    onRemoveContinue: () -> Unit,
    openTrailer: (String) -> Unit,
    onRetry: () -> Unit,
    seasonIndex: MutableIntState,
) {
                // Falls back to the cover when there are no backdrop URLs; stays null only if both
                // are missing.
                val backdrop: String? = series.backdropUrls.firstOrNull() ?: series.coverUrl
            DetailBackdrop(backdrop, series.name)
                Column(
                    Modifier
                        .fillMaxSize()
                        .safeDrawingPadding()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 36.dp, vertical = 20.dp),
                ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HBackButton(onBack)
            Spacer(Modifier.width(16.dp))
            // A null category is dropped by listOfNotNull, so the crumb never shows an empty
            // segment between separators.
            val crumb = listOfNotNull(tr("Séries"), categoryName, series.name).joinToString("  ›  ")
            Text(
                crumb,
                color = FpColors.textSecondary,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(28.dp))

        // Info column, width capped at 620dp.
        Column(Modifier.widthIn(max = 620.dp)) {
        // Null until details load, so the badge first shows only the series label and gains the
        // season count later; exactly one season uses the singular form.
        val seasonCount = details?.seasons?.size
        val badge = listOfNotNull(
            tr("SÉRIE"),
            seasonCount?.let { if (it == 1) tr("1 TEMPORADA") else tr("{0} TEMPORADAS", it) },
        ).joinToString(" · ")
        Text(badge, color = FpColors.accent, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            series.name,
            color = FpColors.textPrimary,
            style = MaterialTheme.typography.displayLarge,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(10.dp))
        Meta(series.rating, parts = listOfNotNull(series.year?.toString(), series.genre))
        series.plot?.let {
            Spacer(Modifier.height(12.dp))
            Text(
                it,
                color = FpColors.textPrimary.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(20.dp))
        // Unbounded width lets the button row grow past the 620dp info column cap instead of
        // squeezing the buttons.
        Row(
            Modifier.wrapContentWidth(Alignment.Start, unbounded = true),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The play button exists only once details and a main episode are known, so its focus
            // requester is unattached before then.
            if (details != null && mainEpisode != null) {
                val resume = if (lastWatched == null) tr("Assistir") else tr("Continuar")
                // The click lambda is remembered on every value it captures, so it stays stable
                // across recompositions yet never plays a stale episode.
                DetailButton(
                    "$resume" + tr(" T{0} E{1}", mainEpisode.season, mainEpisode.number),
                    Icons.Filled.PlayArrow,
                    primary = true,
                    onClick = remember(onPlay, series, details, mainEpisode) {
                        { onPlay(Playable.SeriesEpisode(series = series, seriesDetails = details, episode = mainEpisode)) }
                    },
                    modifier = Modifier.focusRequester(mainFocus),
                )
            }
            DetailButton(
                if (favorite) tr("Favoritado") else tr("Favoritar"),
                if (favorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                primary = false,
                onClick = onToggleFavorite,
                iconTint = if (favorite) FpColors.live else Color.White,
            )
            // Copied to a local so the null check smart-casts it to String inside the remembered
            // lambda.
            val trailerId = series.trailerYoutubeId
            if (trailerId != null) {
                DetailButton(
                    tr("Trailer"), Icons.Outlined.OndemandVideo, primary = false,
                    onClick = remember(openTrailer, trailerId) { { openTrailer(trailerId) } },
                )
            }
            // Scans every progress entry; the remove button appears only when at least one
            // resumable episode of this series exists.
            val hasEpisodeResume = progress.values.any {
                it.kind == WatchKind.Episode && it.seriesId == series.seriesId && it.resumable
            }
            if (hasEpisodeResume) {
                RemoveContinueButton(
                    onRemove = remember(onRemoveContinue, this) {
                        {
                            // The removal runs before the focus move because removing the entry
                            // hides this button, and focus would otherwise be left on nothing.
                            onRemoveContinue()
                            // Return focus to the main button; ignore failure if it isn't attached.
                            runCatching { mainFocus.requestFocus() }
                        }
                    },
                )
            }
        }
        }

        Spacer(Modifier.height(28.dp))
        // Episodes
        when {
            // A null state is treated the same as loading, so a spinner shows before any fetch
            // starts.
            state == null || state == SeriesDetailsState.Loading -> CircularProgressIndicator(color = FpColors.primaryBright)
            state is SeriesDetailsState.Failed -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(state.message, color = FpColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.width(14.dp))
                DetailButton(tr("Tentar de novo"), null, primary = true, onClick = onRetry)
            }
            // Loading and failure are checked first; when neither matches, nothing renders unless
            // both details and a selection exist.
            details != null && selected != null -> {
                // Season tabs + count (Row's own verticalAlignment keeps them centered).
                val season = details.seasons[selected]
                // Separate list states let the season tabs and the episodes scroll independently,
                // each with its own mouse drag.
                val tabState = rememberLazyListState()
                val episodesState = rememberLazyListState()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight gives the tabs only the leftover width, keeping the episode count
                    // visible on the right.
                    LazyRow(
                        modifier = Modifier.weight(1f).mouseDragScroll(tabState), state = tabState,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        contentPadding = PaddingValues(4.dp),
                    ) { HSeriesDetailSeasonTabs(details, selected, seasonIndex, this) }
                    Text(tr("{0} episódios", season.episodes.size), color = FpColors.textSecondary, style = MaterialTheme.typography.bodyLarge)
                }
                Spacer(Modifier.height(12.dp))
                LazyRow(
                    modifier = Modifier.mouseDragScroll(episodesState), state = episodesState,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
                ) {
                    HSeriesDetailEpisodes(season, series, progress, onPlay, details, this)
                }
            }
        }
    }

}
