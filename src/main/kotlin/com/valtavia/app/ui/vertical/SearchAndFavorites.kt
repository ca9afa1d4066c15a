/*
 * Two Compose screens over a CatalogIndex: one searches channels, movies and series by name, the
 * other lists saved favorites with a type filter. Both draw a lazy grid whose first item is a
 * full-row header from the header helper, followed by typed groups of cards. Keys have a per-kind
 * prefix. The search query and the favorites filter are the only saveable state, and each result
 * list is rebuilt only when the inputs named in its remember keys change. Favorite cells delegate
 * to the search poster cells, and ChannelCard is shared by both grids.
 */
package com.valtavia.app.ui.vertical

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.valtavia.app.data.CatalogIndex
import com.valtavia.app.data.Favorite
import com.valtavia.app.data.FavoriteKind
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.components.FpCard
import com.valtavia.app.ui.components.FpSearchField
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.catalog.LiveChannel
import com.valtavia.core.catalog.Movie
import com.valtavia.core.catalog.Series

/**
 * Search across channels, movies and series with grid results, and favorites
 * filterable by type.
 */

@Composable
fun SearchScreen(
    index: CatalogIndex,
    onBack: () -> Unit,
    onPlayChannel: (LiveChannel) -> Unit,
    onOpenMovie: (Movie) -> Unit,
    onOpenSeries: (Series) -> Unit,
) {
    // rememberSaveable keeps the typed query across configuration changes, so the results are
    // rebuilt from it after recreation.
    var query by rememberSaveable { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    // Requests focus once, on first composition. runCatching swallows the exception requestFocus
    // throws when the requester is not yet attached to a node, so a failed focus attempt does not
    // crash the screen.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // q is used for matching and for the length checks, while the raw query is what the no-results
    // message quotes. For example, "  a " trims to "a", of length 1, so no search runs and the
    // two-letter hint appears.
    val q = CatalogIndex.normalizeForSearch(query.trim())
    // Below two characters the list is empty without scanning the index. Otherwise this keeps
    // channels whose index.searchKey of the name contains q, in channelsByNumber order. take(30)
    // applies after filtering, so it yields the first 30 matches in that order.
    val channels = remember(index, q) {
        if (q.length < 2) emptyList() else index.channelsByNumber.filter { index.searchKey(it.name).contains(q) }.take(30)
    }
    // Same rule as for channels, with matches kept in moviesByRecent order and capped at 30.
    val movies = remember(index, q) {
        if (q.length < 2) emptyList() else index.moviesByRecent.filter { index.searchKey(it.name).contains(q) }.take(30)
    }
    // Same rule again, in seriesByRecent order, capped at 30.
    val series = remember(index, q) {
        if (q.length < 2) emptyList() else index.seriesByRecent.filter { index.searchKey(it.name).contains(q) }.take(30)
    }

    FpBackground {
        // Adaptive(110.dp) fits as many columns of at least 110dp as the width allows.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(110.dp),
            modifier = Modifier.fillMaxSize().navigationBarsPadding(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            header("top") {
                Column(Modifier.statusBarsPadding().padding(top = 12.dp)) {
                    BackTitle(tr("Buscar"), onBack)
                    Spacer(Modifier.height(12.dp))
                    FpSearchField(query = query, onQueryChange = { query = it }, placeholder = tr("Canais, filmes e séries"), modifier = Modifier.fillMaxWidth().focusRequester(focusRequester))
                    // The hint shows only at exactly one character, so an empty query shows
                    // neither the hint nor the no-results text.
                    if (q.length == 1) {
                        Spacer(Modifier.height(8.dp))
                        Text(tr("Digite pelo menos 2 letras."), color = FpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    // Shows only when a search actually ran and all three capped lists came back
                    // empty.
                    if (q.length >= 2 && channels.isEmpty() && movies.isEmpty() && series.isEmpty()) {
                        Spacer(Modifier.height(24.dp))
                        Text(tr("Nada encontrado para \"{0}\".", query), color = FpColors.textSecondary, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
            // A section's title and cards are emitted only when it has matches, so empty sections
            // leave no heading behind.
            if (channels.isNotEmpty()) {
                header("hc") { channelsSectionTitle() }
                // Lazy grid keys must be unique across the whole grid. The c, m and s prefixes
                // keep a channel and a movie with the same streamId from clashing, and header keys
                // like "hc" cannot equal a prefixed id.
                items(channels, key = { "c" + it.streamId }) { ch -> ChannelCard(ch) { onPlayChannel(ch) } }
            }
            if (movies.isNotEmpty()) {
                header("hm") { moviesSectionTitle() }
                items(movies, key = { "m" + it.streamId }) { m -> SearchMovieItem(m, onOpenMovie) }
            }
            if (series.isNotEmpty()) {
                header("hs") { seriesSectionTitle() }
                items(series, key = { "s" + it.seriesId }) { s -> SearchSeriesItem(s, onOpenSeries) }
            }
        }
    }
}

/**
 * Header items span maxLineSpan, which fills the entire row whatever the column count.
 */
private fun LazyGridScope.header(key: String, content: @Composable () -> Unit) {
    item(key = key, span = { GridItemSpan(maxLineSpan) }) { content() }
}

@Composable
private fun BackIcon() {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Voltar"), tint = FpColors.textPrimary)
}

/**
 * Section titles carry 12dp of top padding to set them apart from the cards of the group above.
 */
@Composable
private fun channelsSectionTitle() { SectionHeader(tr("Canais"), Modifier.padding(top = 12.dp)) }

@Composable
private fun moviesSectionTitle() { SectionHeader(tr("Filmes"), Modifier.padding(top = 12.dp)) }

@Composable
private fun seriesSectionTitle() { SectionHeader(tr("Séries"), Modifier.padding(top = 12.dp)) }

/** Grid cells of the results and favorites: a poster that opens the title. */
@Composable
private fun SearchMovieItem(movie: Movie, onOpen: (Movie) -> Unit) {
    PosterCard(title = movie.name, imageUrl = movie.posterUrl, rating = movie.rating, onClick = { onOpen(movie) })
}

@Composable
private fun SearchSeriesItem(series: Series, onOpen: (Series) -> Unit) {
    PosterCard(title = series.name, imageUrl = series.coverUrl, rating = series.rating, onClick = { onOpen(series) })
}

/**
 * Favorite cells reuse the search poster cells, so a title looks and opens the same on both
 * screens.
 */
@Composable
private fun FavoriteMovieItem(movie: Movie, onOpen: (Movie) -> Unit) = SearchMovieItem(movie, onOpen)

@Composable
private fun FavoriteSeriesItem(series: Series, onOpen: (Series) -> Unit) = SearchSeriesItem(series, onOpen)

@Composable
private fun BackTitle(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { BackIcon() }
        Spacer(Modifier.width(4.dp))
        Text(title, color = FpColors.textPrimary, style = MaterialTheme.typography.headlineLarge)
    }
}

/**
 * Draws a 56dp logo centred over a name capped at two lines with an ellipsis. The card fills its
 * grid cell's width.
 */
@Composable
internal fun ChannelCard(channel: LiveChannel, onClick: () -> Unit) {
    FpCard(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), contentPadding = PaddingValues(12.dp)) {
        ChannelLogo(channel.name, channel.iconUrl, size = 56.dp, modifier = Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(8.dp))
        Text(channel.name, color = FpColors.textPrimary, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun FavoritesScreen(
    index: CatalogIndex,
    favorites: Map<String, Favorite>,
    onBack: () -> Unit,
    onPlayChannel: (LiveChannel) -> Unit,
    onOpenMovie: (Movie) -> Unit,
    onOpenSeries: (Series) -> Unit,
) {
    // The chosen type filter survives configuration changes and starts at All.
    var filter by rememberSaveable { mutableStateOf(FavFilter.All) }
    // Newest first by addedAtMillis. This is recomputed only when the favorites map instance
    // changes.
    val sorted = remember(favorites) { favorites.values.sortedByDescending { it.addedAtMillis } }
    // mapNotNull drops favorites whose id is missing from the index. With three channel favorites
    // and one absent from channelsById, favChannels holds two, and every count and the empty check
    // use these resolved lists.
    val favChannels = remember(sorted, index) { sorted.filter { it.kind == FavoriteKind.Channel }.mapNotNull { index.channelsById[it.id] } }
    val favMovies = remember(sorted, index) { sorted.filter { it.kind == FavoriteKind.Movie }.mapNotNull { index.moviesById[it.id] } }
    val favSeries = remember(sorted, index) { sorted.filter { it.kind == FavoriteKind.Series }.mapNotNull { index.seriesById[it.id] } }

    FpBackground {
        // Unlike search, this grid uses exactly three columns whatever the screen width.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize().navigationBarsPadding(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            header("top") {
                Column(Modifier.statusBarsPadding().padding(top = 12.dp)) {
                    BackTitle(tr("Favoritos"), onBack)
                    Text(tr("Canais, filmes e séries que você salvou, em um só lugar."), color = FpColors.textSecondary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 12.dp))
                    Spacer(Modifier.height(14.dp))
                    ChipRow(
                        items = FavFilter.entries,
                        label = { f ->
                            val count = when (f) {
                                // All sums the three resolved lists. With 2 channels, 5 movies and
                                // 1 series, its chip reads the translated label followed by " 8".
                                FavFilter.All -> favChannels.size + favMovies.size + favSeries.size
                                FavFilter.Live -> favChannels.size
                                FavFilter.Movies -> favMovies.size
                                FavFilter.Series -> favSeries.size
                            }
                            tr(f.label) + " " + count
                        },
                        isSelected = { it == filter },
                        onSelect = { filter = it },
                        contentPadding = PaddingValues(0.dp),
                    )
                    // Empty means nothing resolved against the index, not an empty map, and the
                    // message appears whichever filter is selected.
                    if (favChannels.isEmpty() && favMovies.isEmpty() && favSeries.isEmpty()) {
                        Spacer(Modifier.height(32.dp))
                        Text(tr("Você ainda não tem favoritos. Toque no ♥ de um canal, filme ou série para salvar aqui."), color = FpColors.textSecondary, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
            // Under All the groups follow one another with no section titles: channels, then
            // movies, then series, each newest first.
            if ((filter == FavFilter.All || filter == FavFilter.Live)) {
                items(favChannels, key = { "c" + it.streamId }) { c -> ChannelCard(c) { onPlayChannel(c) } }
            }
            if (filter == FavFilter.All || filter == FavFilter.Movies) {
                items(favMovies, key = { "m" + it.streamId }) { m -> FavoriteMovieItem(m, onOpenMovie) }
            }
            if (filter == FavFilter.All || filter == FavFilter.Series) {
                items(favSeries, key = { "s" + it.seriesId }) { s -> FavoriteSeriesItem(s, onOpenSeries) }
            }
        }
    }
}
