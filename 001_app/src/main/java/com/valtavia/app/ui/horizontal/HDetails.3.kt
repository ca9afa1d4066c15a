package com.valtavia.app.ui.horizontal

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.WatchKind
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.player.Playable
import com.valtavia.app.ui.SeriesDetailsState
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.components.FpEpisodeThumb
import com.valtavia.app.ui.theme.FpRed
import com.valtavia.app.ui.theme.FpRedBright
import com.valtavia.app.ui.theme.FpTextMuted
import com.valtavia.app.ui.theme.FpTextPrimary
import com.valtavia.core.catalog.Series

@Composable
fun HSeriesDetail(
    series: Series, state: SeriesDetailsState?, progress: Map<String, WatchProgress>,
    favorite: Boolean, categoryName: String?,
    onBack: () -> Unit, onRetry: () -> Unit, onToggleFavorite: () -> Unit,
    onPlay: (Playable) -> Unit, onRemoveContinue: () -> Unit = {},
) {
    // Only a Ready state yields details; Loading, Error and null leave this null, so the episode
    // list and hero are not drawn.
    val res = (state as? SeriesDetailsState.Ready)?.details
    // The main action continues from the most recently watched episode, or moves on to the next one
    // once that episode is finished.
    val lastWatched = res?.allEpisodes?.mapNotNull { e -> progress[WatchProgress.keyOf(WatchKind.Episode, e.id)]?.let { e to it } }?.maxByOrNull { it.second.updatedAtMillis }
    // With no progress this is the show's first episode; after a finished episode it is the next
    // one, or the same episode again when none follows.
    val nextInShow = when {
        res == null -> null
        lastWatched == null -> res.allEpisodes.firstOrNull()
        lastWatched.second.finished -> res.episodeAfter(lastWatched.first.id) ?: lastWatched.first
        else -> lastWatched.first
    }
    // Using -1 as sentinel for "Auto" selection mode.
    // Survives recreation for this specific series screen.
    var selectedSeasonIndex by rememberSaveable(series.seriesId) { mutableIntStateOf(-1) }
    
    val mainFocus = remember { FocusRequester() }
    val openTrailer = rememberTrailerOpener()
    // "Auto" selects the season that holds the main action's episode.
    val sIdx = selectedSeasonIndex.let { manualIdx ->
        if (res == null || res.seasons.isEmpty()) null
        else if (manualIdx in 0 until res.seasons.size) manualIdx
        else res.seasons.indexOfFirst { it.number == nextInShow?.season }.coerceAtLeast(0)
    }
    FpBackground {
        BackHandler(onBack = onBack)
        Box(Modifier.fillMaxSize()) {
            // With no seasons, sIdx is null and getOrNull(0) is null too, so nothing but the state
            // overlay is drawn. In "Auto", a missing season match gives -1, which is coerced to
            // the first season.
            res?.seasons?.getOrNull(sIdx ?: 0)?.let { s ->
                val eps = s.episodes
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(0.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 48.dp).padding(top = 24.dp, bottom = 8.dp)) {
                            // Use series poster for hero background if available
                            val heroPoster = series.posterUrl ?: series.coverUrl
                            // Plot and genre prefer loaded details, and blanks count as missing.
                            // Cast, director and writer prefer details when non-empty. Rating and
                            // runtime prefer the series value instead.
                            Hero(
                                title = series.title, year = series.year, categoryName = categoryName, rating = series.rating, overviewEn = res?.plot?.ifBlank { null } ?: series.plot, seasons = res?.seasons?.size,
                                kind = "TV Series", mpaaRating = series.mpaaRating ?: res?.mpaaRating, runtimeMinutes = series.runtimeMinutes ?: res?.runtimeMinutes,
                                genre = res?.genre?.ifBlank { null } ?: series.genre,
                                cast = res?.cast?.takeIf { it.isNotEmpty() } ?: series.cast,
                                director = res?.director?.takeIf { it.isNotEmpty() } ?: series.director,
                                writer = res?.writer?.takeIf { it.isNotEmpty() } ?: series.writer,
                                thumbnailUrl = heroPoster, 
                                buttons = {
                                    val hasCont = progress.values.any { it.remoteId == series.seriesId && (it.kind == WatchKind.Episode || it.kind == WatchKind.Series) && !it.finished }
                                    if (hasCont) {
                                        // Shown only when an unfinished Episode or Series entry
                                        // carries this series' id.
                                        HButton("Remove from Continue Watching", accent = false, onClick = onRemoveContinue)
                                    }
                                    val mainLabel = when {
                                        nextInShow == null -> "▶  Play"
                                        // "Resume" appears only when the latest episode is
                                        // unfinished. A finished final episode shows "Play" for
                                        // that same episode.
                                        lastWatched != null && !lastWatched.second.finished -> "▶  Resume S${nextInShow.season} · E${nextInShow.episode}"
                                        else -> "▶  Play S${nextInShow.season} · E${nextInShow.episode}"
                                    }
                                    // FocusRequester ensures we land here immediately.
                                    HButton(mainLabel, modifier = Modifier.focusRequester(mainFocus), onClick = { nextInShow?.let { onPlay(Playable.Episodes(series, it.id)) } })
                                    HButton(if (favorite) "★  Favorites" else "☆  Favorites", accent = false, onClick = onToggleFavorite)
                                    // Trailer — only if the catalog exposed a trailer key for this series.
                                    res?.trailerRef?.takeIf { it.isNotBlank() }?.let { key ->
                                        HButton("▶  Watch trailer", accent = false, onClick = { openTrailer(key) })
                                    }
                                },
                            )
                        }
                    }
                    // Season picker below the hero; the episode list follows the selected season.
                    if (res != null && res.seasons.size > 1) {
                        item {
                            // Twenty requesters cover at most twenty season tiles. Later tiles get
                            // none from getOrNull, and onRight stops at index 19.
                            val frames = remember { List(20) { androidx.compose.ui.focus.FocusRequester() } }
                            // This competes with the main-button request below. runCatching
                            // absorbs failures from requesters not yet attached to a tile.
                            LaunchedEffect(Unit) { runCatching { frames[0].requestFocus() } }
                            // Single chip row; left/right move focus between season tiles.
                            androidx.compose.foundation.lazy.LazyRow(contentPadding = PaddingValues(horizontal = 48.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                // Season numbers are the keys, so they must be unique within the
                                // list.
                                itemsIndexed(res.seasons, key = { _, it -> it.number }) { i, s ->
                                    SeasonTile(
                                        season = s,
                                        selected = i == sIdx,
                                        onClick = { selectedSeasonIndex = i },
                                        onRight = { if (i < frames.size - 1) runCatching { frames[i + 1].requestFocus() } },
                                        onLeft = { if (i > 0) runCatching { frames[i - 1].requestFocus() } },
                                        focusRequester = frames.getOrNull(i),
                                    )
                                }
                            }
                        }
                    }
                    // Only the selected season's episodes are listed.
                    items(eps) { e ->
                        EpisodeRow(series, e, progress[WatchProgress.keyOf(WatchKind.Episode, e.id)], onClick = { onPlay(Playable.Episodes(series, e.id)) })
                    }
                }
            }
            // Drawn after the list, so loading and error messages sit on top of it.
            when (state) { SeriesDetailsState.Loading -> HLoading("Loading episodes…"); is SeriesDetailsState.Error -> HError(state.reason, onRetry); is SeriesDetailsState.Ready -> Unit; null -> Unit }
        }
    }
    // Keyed on whether details exist, not on the details value, so reloading Ready data does not
    // pull focus back to the play button.
    LaunchedEffect(res != null) { if (res != null) runCatching { mainFocus.requestFocus() } }
}

/**
 * Episode tile: 16:9 thumbnail (or a numbered placeholder if no still)
 * + season/episode chip + title + plot; focused tile scales like poster cards (1.06).
 */
@Composable
internal fun EpisodeCard(series: Series, e: com.valtavia.core.catalog.Episode, p: WatchProgress?, onClick: () -> Unit) {
    // Fixed width 240dp: after 14dp padding on each side, the 140dp thumbnail and 14dp spacing,
    // the text column gets 240 − 28 − 140 − 14 = 58dp.
    HFocusable(onClick = onClick, modifier = Modifier.width(240.dp), shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp), focusedScale = 1.06f) {
        Box {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Per-episode thumb, or a numbered placeholder.
                if (e.thumbnailUrl != null) coil.compose.AsyncImage(model = e.thumbnailUrl, contentDescription = null, contentScale = androidx.compose.ui.layout.ContentScale.Crop, modifier = Modifier.width(140.dp).aspectRatio(16f / 9f).clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp)))
                else FpEpisodeThumb(index = e.episode, modifier = Modifier.width(140.dp).aspectRatio(16f / 9f).clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp)))
                // The text column takes whatever width the thumbnail leaves.
                Column(Modifier.weight(1f)) {
                    Text("S${e.season} · E${e.episode}", style = MaterialTheme.typography.labelMedium, color = FpRed)
                    Text(e.title, style = MaterialTheme.typography.headlineSmall, color = FpTextPrimary, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A blank plot is omitted, not drawn as an empty line.
                    e.plot?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = FpTextMuted, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // Bottom red rule showing how far through this episode you are.
            val frac = p?.fraction ?: 0f
            // Progress of 1% or less draws no bar.
            if (frac > 0.01f) {
                // The 4dp strip is pinned to the card's bottom edge across the full width.
                androidx.compose.foundation.Canvas(Modifier.fillMaxWidth().height(4.dp).align(Alignment.BottomStart)) {
                    // Faint full-width track. The red fill on top spans width × frac, e.g. half of
                    // the strip at frac 0.5.
                    drawRect(color = Color.White.copy(alpha = 0.15f))
                    // The fill starts at the left edge.
                    drawRect(color = FpRedBright, topLeft = Offset(0f, size.height * 0.25f), size = Size(size.width * frac, size.height))
                }
            }
        }
    }
}
