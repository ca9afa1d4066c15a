/*
 * Draws the TV-layout detail screens for a movie and a series. HMovieDetail and HSeriesDetail read
 * details from the state only when it is Ready, keep a FocusRequester for the main play button and
 * a trailer opener, and draw the backdrop and a scrolling column inside FpBackground. That column
 * holds a breadcrumb, the title, metadata, action buttons and, for a series, season chips and
 * episode cards. The series screen keeps the shown season in a saveable index: it starts in auto
 * mode and the chips write to it. Every button is built on HFocusable, and focus is requested
 * after composition with any failure swallowed.
 */
package com.valtavia.app.ui.horizontal

import com.valtavia.app.platform.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.OndemandVideo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.WatchKind
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.i18n.tr
import com.valtavia.app.platform.LocalPlatformActions
import com.valtavia.app.player.Playable
import com.valtavia.app.player.episodeTitle
import com.valtavia.app.player.formatTime
import com.valtavia.app.player.label
import com.valtavia.app.ui.MovieDetailsState
import com.valtavia.app.ui.SeriesDetailsState
import com.valtavia.app.ui.components.FpArtwork
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.components.mouseDragScroll
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.vertical.SmallTag
import com.valtavia.app.ui.vertical.ThinProgress
import com.valtavia.app.ui.vertical.displayTitle
import com.valtavia.app.ui.vertical.formatDuration
import com.valtavia.app.ui.vertical.rating
import com.valtavia.core.catalog.Episode
import com.valtavia.core.catalog.Movie
import com.valtavia.core.catalog.MovieDetails
import com.valtavia.core.catalog.Season
import com.valtavia.core.catalog.Series
import com.valtavia.core.catalog.SeriesDetails

// Artwork fills the right two thirds of the screen under a translucent dark scrim.
@Composable
private fun DetailBackdrop(imageUrl: String?, seed: String) {
    // The row spans the whole box and the leading weighted spacer pushes the artwork right; on a
    // 960dp-wide box the artwork gets 0.66 of it, about 634dp.
    Row(Modifier.fillMaxSize(), Arrangement.Start, Alignment.Top) {
        Spacer(Modifier.weight(0.34f))
        Box(
            Modifier
                .weight(0.66f)
                .fillMaxHeight()
                .graphicsLayer {
                    // The layer casts the shadow and also clips to the shape, so only the left
                    // corners are rounded and the artwork cannot spill past them.
                    shadowElevation = 32.dp.toPx()
                    shape = RoundedCornerShape(topStart = 40.dp, bottomStart = 40.dp)
                    clip = true
                }
                .drawWithContent {
                    // The artwork is drawn first so the black-to-transparent strip lands on top of
                    // it, darkening the rounded left edge where it meets the page.
                    drawContent()
                    // The strip is capped at the box width, so a box narrower than 26dp is covered
                    // fully instead of being drawn past its right side.
                    val fade = 26.dp.toPx()
                    drawRect(
                        brush = Brush.horizontalGradient(
                            colors = listOf(Color.Black, Color.Transparent),
                            startX = 0f,
                            endX = fade,
                        ),
                        topLeft = Offset.Zero,
                        size = Size(fade.coerceAtMost(size.width), size.height),
                    )
                },
        ) {
            // Order inside the Box matters: the artwork comes first and the translucent layer
            // after it, so the layer tints the image.
            FpArtwork(imageUrl, seed, RoundedCornerShape(0.dp), Modifier.fillMaxSize())
            Box(Modifier.fillMaxSize().background(Color(0x66050A14)))
        }
    }
}

/**
 * Action button of the detail screens: a 52dp-high HFocusable with 14dp corners. Primary buttons
 * take HFocusable's brand fill, which brightens when focused or hovered. The others keep the
 * translucent resting fill. DetailButtonContent draws the text and the optional icon.
 */
@Composable
private fun DetailButton(
    text: String,
    icon: ImageVector?,
    primary: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconTint: Color = Color.White,
) {
    // Translucent-white resting fill for every button.
    val bg = Color.White.copy(alpha = 0.08f)
    // primary and bg go positionally into HFocusable's primary and containerColor parameters, so a
    // change in that parameter order changes what these two mean.
    HFocusable(
        onClick,
        modifier.height(52.dp),
        RoundedCornerShape(14.dp),
        primary,
        bg,
    ) {
        DetailButtonContent(text, icon, iconTint)
    }
}

/**
 * Metadata line of rating, joined parts and tags, with each piece skipped when absent. For
 * example, a rating with parts ["2019", "Drama"] and no tags gives a star with the formatted
 * rating and then "2019  ·  Drama".
 */
@Composable
private fun Meta(rating: Double?, parts: List<String>, tags: List<String> = emptyList()) {
  Row(horizontalArrangement = Arrangement.spacedBy(14.dp),
      verticalAlignment = Alignment.CenterVertically) {
    if (rating != null) Text("★ ${rating.rating()}", color = FpColors.rating, style = MaterialTheme.typography.titleMedium)
    if (parts.isNotEmpty()) Text(parts.joinToString("  ·  "), color = FpColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
    tags.forEach { SmallTag(it) }
  }
}

/**
 * remember is keyed on onRemove and platform, so the click lambda is rebuilt only when one of them
 * changes. The removal runs first and the confirmation message is shown after it.
 */
@Composable
private fun RemoveContinueButton(onRemove: () -> Unit) {
  val platform = LocalPlatformActions.current
  DetailButton(
    text = tr("Remover de Continuar assistindo"),
    icon = Icons.Outlined.Close,
    primary = false,
    onClick = remember(onRemove, platform) {
      {
        onRemove()
        platform.showMessage(tr("Removido de Continuar assistindo."))
      }
    },
  )
}

/**
 * Returns one lambda per UriHandler, so buttons that capture it do not get a new function on every
 * recomposition.
 */
@Composable
private fun rememberTrailerOpener(): (String) -> Unit {
  val uri = LocalUriHandler.current
  return remember(uri) {
    { id ->
      openTrailer(uri, id)
    }
  }
}

// ───────────────────────────── Detalle ─────────────────────────────────────

@Composable
fun HMovieDetail(
    movie: Movie, state: MovieDetailsState?, progress: WatchProgress?, categoryName: String?,
    favorite: Boolean, onBack: () -> Unit, onToggleFavorite: () -> Unit, onPlay: () -> Unit,
    onRemoveContinue: () -> Unit = {},
) {
    // Only the Ready state yields details. Loading, Failed and null leave it null, and the content
    // then falls back to the fields of movie.
    val details = (state as? MovieDetailsState.Ready)?.details
    // Remembered requester that movieDetailContent attaches to the play button; the effect at the
    // end focuses it.
    val mainFocus = remember { FocusRequester() }
    val openTrailer = rememberTrailerOpener()
    FpBackground {
        movieDetailContent(
            details = details,
            movie = movie,
            onBack = onBack,
            categoryName = categoryName,
            state = state,
            progress = progress,
            onPlay = onPlay,
            mainFocus = mainFocus,
            favorite = favorite,
            onToggleFavorite = onToggleFavorite,
            onRemoveContinue = onRemoveContinue,
            openTrailer = openTrailer,
            backgroundScope = this,
        )
    }
    // Focus the main action once; a failed request is ignored.
    LaunchedEffect(Unit) { runCatching { mainFocus.requestFocus() } }
}

/**
 * Labelled info block: the label is upper-cased and the value is clipped to two lines with an
 * ellipsis.
 */
@Composable private fun Info(label: String, value: String) {
    Column(Modifier.padding(bottom = 10.dp)) {
        Text(label.uppercase(), color = FpColors.textSecondary, style = MaterialTheme.typography.labelMedium)
        Text(value, color = FpColors.textPrimary, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

// ────────────────────────── Series / episodios ─────────────────────────────

private fun seasonIndexValue(seasonIndex: MutableIntState): Int = seasonIndex.intValue
private fun Modifier.detailBackdropGraphicsLayer(): Modifier =
    this.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }

// Fades the backdrop out towards the left and bottom edges.
private fun drawBackdropGradient(contentDrawScope: ContentDrawScope) {
    contentDrawScope.drawContent()
    contentDrawScope.drawRect(
        brush = Brush.horizontalGradient(
            0f to Color.Transparent,
            0.5f to Color.Black,
        ),
        blendMode = BlendMode.DstIn,
    )
    contentDrawScope.drawRect(
        brush = Brush.verticalGradient(
            0.5f to Color.Black,
            1f to Color.Transparent,
        ),
        blendMode = BlendMode.DstIn,
    )
}

/**
 * Icon and text of a DetailButton. The 10dp spacer is added only with an icon, so the text of an
 * icon-less button, such as the retry one, starts right at the padding. The text never wraps and
 * stays on one line, so the button widens to fit its label.
 */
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

/**
 * Opens a trailer through the given UriHandler.
 */
private fun openTrailer(
    uri: UriHandler,
    id: String,
) {
    // A value that starts with "http" is used as a full URL. Anything else is treated as a YouTube
    // video id and appended to the watch address.
    val url = if (id.startsWith("http")) id else "https://www.youtube.com/watch?v=$id"
    // Failures to open the link are ignored.
    runCatching { uri.openUri(url) }
}

/**
 * Writes the chosen index into the shared state. HSeriesDetail reads it on the next recomposition,
 * and any in-range index replaces auto mode while the saved state lives.
 */
private fun selectSeason(
    index: Int,
    seasonIndex: MutableIntState,
) {
    seasonIndex.intValue = index
}

/**
 * Label of a season chip. The selected chip's label switches to textOnLight because seasonChip
 * fills that chip with chipSelected.
 */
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
        Text(
            text = details.seasons[index].label(),
            color = if (selected != null && index == selected) FpColors.textOnLight else FpColors.textPrimary,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

// Season tabs of the series detail screen: one chip per season.
internal fun LazyListScope.seasonChipRow(
    details: SeriesDetails,
    seasonIndex: MutableIntState,
    selected: Int?,
) {
    // One item per season, by index and without keys, so the index is both the selection value and
    // the position in details.seasons.
    items(details.seasons.size) { i ->
        seasonChip(selected, seasonIndex, details, i)
    }
}

/** The season chips of [details] in [scope]; a click selects the season through [seasonIndex]. */
internal fun HSeriesDetailSeasonTabs(details: SeriesDetails, selected: Int?, seasonIndex: MutableIntState, scope: LazyListScope) {
    // Thin adapter that lets the caller pass its LazyListScope as an argument instead of as a
    // receiver.
    scope.seasonChipRow(details, seasonIndex, selected)
}

// Episode row of the selected season, keyed by episode id: one card per episode, with its saved
// progress, playing it as an episode of this series.
internal fun HSeriesDetailEpisodes(
    season: Season,
    series: Series,
    progress: Map<String, WatchProgress>,
    onPlay: (Playable) -> Unit,
    details: SeriesDetails,
    scope: LazyListScope,
) {
    // Episodes are passed on as List<Any?> for the item helpers. The key lambda casts each item
    // back to Episode, so this list may hold only episodes.
    val items: List<Any?> = season.episodes
    // The count comes from the same list the helpers read, so every index given to itemContent
    // lies within it.
    scope.items(
        items.size,
        key = HSeriesDetailItemKey({ episodeKey(it as Episode) }, items),
        contentType = HSeriesDetailItemContentType(HSeriesDetailNullContentType, items),
        itemContent = { i -> HSeriesDetailEpisodeItem(items, series, progress, onPlay, details)(this, i) },
    )
}

/**
 * One season chip. It is active only when a season is selected and its index matches. A click
 * stores the index through selectSeason, and the 999dp corner makes the chip a pill.
 */
@Composable
internal fun LazyItemScope.seasonChip(
    selected: Int?,
    seasonIndex: MutableIntState,
    details: SeriesDetails,
    i: Int,
): Unit {
    val active = selected != null && i == selected
    HFocusable(
        onClick = { selectSeason(i, seasonIndex) },
        modifier = Modifier.height(46.dp),
        shape = RoundedCornerShape(999.dp),
        selected = active,
        focusedBackground = FpColors.chipSelected,
    ) {
        SeasonTab(details, i, selected)
    }
}

/**
 * Lazy item keys must be unique within the row, so two episodes of one season with the same id
 * would make the LazyRow fail.
 */
private fun episodeKey(
    it: Episode,
): Any = it.id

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
                // Uses the first backdrop URL, else the cover, and is null when both are missing.
                val backdrop: String? = series.backdropUrls.firstOrNull() ?: series.coverUrl
            DetailBackdrop(backdrop, series.name)
                // The whole column scrolls, so the episode rows below the info block come into
                // view on short windows. safeDrawingPadding keeps the content clear of the system
                // bars.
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
            // listOfNotNull drops a null category, so the crumb has two or three parts.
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
        val seasonCount = details?.seasons?.size
        // Before details load, seasonCount is null and the badge carries only the series label.
        // One season uses the singular text; more use the counted text, so 3 seasons puts 3 into
        // the plural.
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
        // The unbounded wrapContentWidth lets the button row run wider than the 620dp info column
        // instead of squeezing the buttons.
        Row(
            Modifier.wrapContentWidth(Alignment.Start, unbounded = true),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The play button, and with it the mainFocus requester, exists only once details are
            // loaded and a main episode was found. Focus requests made before that fail and are
            // caught.
            if (details != null && mainEpisode != null) {
                // The label depends on whether any episode of this series has progress, not on
                // whether it is finished. When the last watched episode is finished, the button
                // still says continue and points at the next one.
                val resume = if (lastWatched == null) tr("Assistir") else tr("Continuar")
                DetailButton(
                    "$resume" + tr(" T{0} E{1}", mainEpisode.season, mainEpisode.number),
                    Icons.Filled.PlayArrow,
                    primary = true,
                    onClick = remember(onPlay, series, details, mainEpisode) {
                        { onPlay(Playable.SeriesEpisode(series = series, details = details, episode = mainEpisode)) }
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
            // The trailer button appears only when the series has a trailer id, and its click
            // lambda is remembered per opener and id.
            val trailerId = series.trailerYoutubeId
            if (trailerId != null) {
                DetailButton(
                    tr("Trailer"), Icons.Outlined.OndemandVideo, primary = false,
                    onClick = remember(openTrailer, trailerId) { { openTrailer(trailerId) } },
                )
            }
            // Scans every saved progress entry, not just those of the shown season, for a
            // resumable episode of this series. The remove button is offered only when one is
            // found.
            val hasEpisodeResume = progress.values.any {
                it.kind == WatchKind.Episode && it.seriesId == series.seriesId && it.resumable
            }
            if (hasEpisodeResume) {
                RemoveContinueButton(
                    onRemove = remember(onRemoveContinue, this) {
                        {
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
            // A null state is treated like Loading, so the spinner shows until a result arrives.
            state == null || state == SeriesDetailsState.Loading -> CircularProgressIndicator(color = FpColors.primaryBright)
            // On failure the message is shown with a retry button that calls onRetry, and no
            // seasons are drawn.
            state is SeriesDetailsState.Failed -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(state.message, color = FpColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.width(14.dp))
                DetailButton(tr("Tentar de novo"), null, primary = true, onClick = onRetry)
            }
            // selected is non-null only when there are seasons, and HSeriesDetail keeps it in
            // range, so the lookup below stays in bounds. A Ready series with no seasons draws
            // nothing here.
            details != null && selected != null -> {
                // Season tabs + count (Row's own verticalAlignment keeps them centered).
                val season = details.seasons[selected]
                // Each row keeps its own scroll state, and mouseDragScroll drives the same state
                // its LazyRow uses.
                val tabState = rememberLazyListState()
                val episodesState = rememberLazyListState()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the chips the remaining width, so the episode count on the
                    // right keeps its full size.
                    LazyRow(
                        modifier = Modifier.weight(1f).mouseDragScroll(tabState), state = tabState,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        contentPadding = PaddingValues(4.dp),
                    ) { HSeriesDetailSeasonTabs(details, selected, seasonIndex, this) }
                    Text(tr("{0} episódios", season.episodes.size), color = FpColors.textSecondary, style = MaterialTheme.typography.bodyLarge)
                }
                Spacer(Modifier.height(12.dp))
                // When selected changes, this row shows the new season's episodes, keyed by
                // episode id.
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

// Episode number and duration tags over the artwork, plus a progress bar when the episode was started.
@Composable
private fun BoxScope.episodeCardOverlay(e: Episode, p: WatchProgress?) {
    // The number tag sits at the top left and the duration tag at the bottom right of the artwork.
    SmallTag(tr("E{0}", e.number), Modifier.align(Alignment.TopStart).padding(8.dp))
    // Duration is shown in whole minutes by integer division. For example, 2,950 seconds shows 49
    // min, and an episode shorter than 60 seconds shows 0.
    e.durationSeconds?.let { sec ->
        SmallTag(tr("{0} min", sec / 60), Modifier.align(Alignment.BottomEnd).padding(8.dp))
    }
    // A finished episode shows a full bar whatever fraction is stored.
    if (p != null) {
        ThinProgress(
            if (p.finished) 1f else p.fraction,
            Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
        )
    }
}

// Artwork on top, then the episode title and its watch status.
@Composable
private fun episodeCardContent(series: Series, e: Episode, p: WatchProgress?) {
    // The artwork seed joins the series name and the episode number, so each episode of a series
    // gets its own seed string.
    Column {
        FpArtwork(
            e.imageUrl,
            series.name + e.number,
            RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
            Modifier.fillMaxWidth().aspectRatio(16f / 9f),
        ) { episodeCardOverlay(e, p) }
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(
                episodeTitle(e, series.name),
                color = FpColors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Finished takes priority over resumable. Remaining time rounds down to whole minutes
            // but is never below one: 2,700,000 ms total with 2,670,000 ms watched leaves 30,000
            // ms, which divides to 0 and shows as 1.
            val label = when {
                p?.finished == true -> tr("Assistido")
                p?.resumable == true -> tr("Faltam {0} min", ((p.durationMs - p.positionMs) / 60_000L).coerceAtLeast(1L))
                else -> tr("Novo")
            }
            Text(label, color = FpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Scrollable movie detail content drawn over the backdrop.
@Composable
private fun movieDetailContent(
    details: MovieDetails?,
    movie: Movie,
    onBack: () -> Unit,
    categoryName: String?,
    state: MovieDetailsState?,
    progress: WatchProgress?,
    onPlay: () -> Unit,
    mainFocus: FocusRequester,
    favorite: Boolean,
    onToggleFavorite: () -> Unit,
    onRemoveContinue: () -> Unit,
    openTrailer: (String) -> Unit,
    backgroundScope: BoxScope,
) {
    // Uses the first backdrop from loaded details if there is one, then the poster.
    DetailBackdrop(imageUrl = details?.backdropUrls?.firstOrNull() ?: movie.posterUrl, seed = movie.name)
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 36.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HBackButton(onBack)
            Spacer(Modifier.width(16.dp))
            Text(listOfNotNull(tr("Filmes"), categoryName, displayTitle(movie.name)).joinToString("  ›  "),
                color = FpColors.textSecondary, style = MaterialTheme.typography.bodyLarge, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(28.dp))
        Column(modifier = Modifier.widthIn(max = 620.dp), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // The badge adds the year only when the movie has one.
            Text(listOfNotNull(tr("FILME"), movie.year?.toString()).joinToString(" · "),
                style = MaterialTheme.typography.labelMedium, color = FpColors.accent)
            Spacer(Modifier.height(6.dp))
            Text(displayTitle(movie.name), maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.displayLarge, color = FpColors.textPrimary)
            Spacer(Modifier.height(10.dp))
            // Loaded details take priority over the list data. The rating falls back to the
            // movie's own, the genre falls back to the category name, and the duration appears
            // only once details are loaded.
            Meta(rating = details?.rating ?: movie.rating,
                parts = listOfNotNull(details?.genre ?: categoryName, details?.durationSeconds?.let { formatDuration(it) }))
            Spacer(Modifier.height(12.dp))
            // A Ready state without a plot shows nothing here, leaving only the spacers.
            when (state) {
                null, MovieDetailsState.Loading -> CircularProgressIndicator(modifier = Modifier.size(22.dp),
                    color = FpColors.primaryBright, strokeWidth = 2.dp)
                is MovieDetailsState.Failed -> Text(tr("Não foi possível carregar a sinopse."), color = FpColors.textSecondary)
                is MovieDetailsState.Ready -> details?.plot?.let {
                    Text(it, maxLines = 4, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyLarge, color = FpColors.textPrimary.copy(alpha = 0.85f))
                }
            }
            Spacer(Modifier.height(20.dp))
            Row(modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true),
                horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The progress!! below holds because resumable is true only when progress is
                // non-null and resumable.
                val resumable = progress?.resumable == true
                DetailButton(
                    text = if (resumable) tr("Continuar de {0}", formatTime(progress!!.positionMs)) else tr("Assistir"),
                    icon = Icons.Filled.PlayArrow, primary = true, onClick = onPlay,
                    modifier = Modifier.focusRequester(mainFocus),
                )
                DetailButton(text = if (favorite) tr("Favoritado") else tr("Favoritar"),
                    icon = if (favorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    primary = false, onClick = onToggleFavorite,
                    iconTint = if (favorite) FpColors.live else Color.White)
                // The trailer button needs loaded details, because the trailer id is read only
                // from them.
                details?.trailerYoutubeId?.let { youtubeId ->
                    DetailButton(text = tr("Trailer"), icon = Icons.Outlined.OndemandVideo, primary = false,
                        onClick = { openTrailer(youtubeId) })
                }
                // After removal, focus goes back to the play button, which stays on screen. The
                // remove button goes away once the progress passed in stops being resumable.
                if (resumable) RemoveContinueButton(onRemove = { onRemoveContinue(); runCatching { mainFocus.requestFocus() } })
            }
            // Shows the saved fraction as a 320dp bar under the buttons.
            if (progress?.resumable == true) {
                Spacer(Modifier.height(12.dp))
                ThinProgress(progress.fraction, Modifier.width(320.dp))
            }
            Spacer(Modifier.height(20.dp))
            // Cast and director appear only when the details carry them.
            details?.cast?.let { Info(tr("Elenco"), it) }
            details?.director?.let { Info(tr("Direção"), it) }
        }
    }
}

/**
 * Series detail screen of the TV layout. It works out the episode the main action plays and which
 * season tab is shown, from the saved index or from auto mode. It passes all of this to
 * HSeriesDetailContent inside FpBackground and routes the system back to onBack.
 */
@Composable
fun HSeriesDetail(
    series: Series, state: SeriesDetailsState?, progress: Map<String, WatchProgress>,
    favorite: Boolean, categoryName: String?,
    onBack: () -> Unit, onRetry: () -> Unit, onToggleFavorite: () -> Unit,
    onPlay: (Playable) -> Unit, onRemoveContinue: () -> Unit = {},
) {
    // Only a Ready state yields details; Loading, Failed and null leave this null, so the seasons
    // and episodes are not drawn.
    val res = (state as? SeriesDetailsState.Ready)?.details
    // The main action continues from the most recently watched episode, or moves on to the next one
    // once that episode is finished.
    val lastWatched = res?.allEpisodes?.mapNotNull { e -> progress[WatchProgress.keyOf(WatchKind.Episode, e.id)]?.let { e to it } }?.maxByOrNull { it.second.updatedAtMillis }
    // Example: with episodes 4 and 5 of season 1 watched, and episode 5 updated last and finished,
    // the action moves to the episode that res.episodeAfter returns for episode 5. It stays on
    // episode 5 when that call returns null. With no progress at all, it starts at the first
    // episode.
    val nextInShow = when {
        res == null -> null
        lastWatched == null -> res.allEpisodes.firstOrNull()
        lastWatched.second.finished -> res.episodeAfter(lastWatched.first.id) ?: lastWatched.first
        else -> lastWatched.first
    }
    // Using -1 as sentinel for "Auto" selection mode.
    // Survives recreation for this specific series screen.
    val seasonIndex = rememberSaveable(series.seriesId) { mutableIntStateOf(-1) }

    // Attached to the play button, which is composed only once details and a main episode exist.
    val mainFocus = remember { FocusRequester() }
    val openTrailer = rememberTrailerOpener()
    // "Auto" selects the season that holds the main action's episode.
    val sIdx = seasonIndexValue(seasonIndex).let { manualIdx ->
        if (res == null || res.seasons.isEmpty()) null
        else if (manualIdx in 0 until res.seasons.size) manualIdx
        else res.seasons.indexOfFirst { it.number == nextInShow?.season }.coerceAtLeast(0)
    }
    // Registers the system back so that it leaves the screen the same way the on-screen back
    // button does.
    BackHandler(onBack = onBack)
    FpBackground {
        HSeriesDetailContent(
            series = series,
            state = state,
            details = res,
            selected = sIdx,
            progress = progress,
            onPlay = onPlay,
            onBack = onBack,
            categoryName = categoryName,
            mainEpisode = nextInShow,
            lastWatched = lastWatched,
            mainFocus = mainFocus,
            favorite = favorite,
            onToggleFavorite = onToggleFavorite,
            onRemoveContinue = onRemoveContinue,
            openTrailer = openTrailer,
            onRetry = onRetry,
            seasonIndex = seasonIndex,
        )
    }
    // Keyed on whether details exist, the effect runs at start (doing nothing while they are null)
    // and again when they arrive, which is when the play button can take focus.
    LaunchedEffect(res != null) { if (res != null) runCatching { mainFocus.requestFocus() } }
}

/** Episode tile: the episode's artwork, title and watch status; a focused tile scales like poster cards (1.06). */
@Composable
internal fun EpisodeCard(series: Series, e: com.valtavia.core.catalog.Episode, p: WatchProgress?, onClick: () -> Unit) {
    // With the fixed 240dp width, the 16:9 artwork is 135dp high.
    HFocusable(onClick = onClick, modifier = Modifier.width(240.dp), shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp), focusedScale = 1.06f) {
        episodeCardContent(series, e, p)
    }
}
