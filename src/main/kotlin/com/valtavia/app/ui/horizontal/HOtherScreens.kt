/*
 * Shows the user's saved favorites as a filterable grid. Each stored Favorite is looked up in the
 * CatalogIndex and turned into a display card, newest first; favorites whose id the index cannot
 * resolve are dropped. A saved tab choice filters the cards, while the count on each tab chip
 * covers all resolved cards. The first grid item spans the full width and holds the back button,
 * tab chips, title and empty-state text. The remaining items are the cards, and each one calls the
 * play or open callback for its own catalog entry.
 */
package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.valtavia.app.data.CatalogIndex
import com.valtavia.app.data.Favorite
import com.valtavia.app.data.FavoriteKind
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.vertical.displayTitle
import com.valtavia.core.catalog.LiveChannel
import com.valtavia.core.catalog.Movie
import com.valtavia.core.catalog.Series

/**
 * Labels are Portuguese source strings that are passed through tr when drawn. The order of the
 * entries sets the order of the chips in the header.
 */
private enum class FavTab(val label: String) {
    All("Todos"), Live("Canais"), Movies("Filmes"), Series("Séries"),
}

/** Favoritos: abas + grade. */
@Composable
fun HFavorites(
    index: CatalogIndex, favorites: Map<String, Favorite>,
    onBack: () -> Unit, onPlayChannel: (LiveChannel) -> Unit,
    onOpenMovie: (Movie) -> Unit, onOpenSeries: (Series) -> Unit,
) {
    // Flat display model built once per change of favorites or index, so the grid does no catalog
    // lookups while it scrolls. Only channel favorites set channel, and only movies and series set
    // poster.
    data class Card(
        val key: String, val kind: FavoriteKind, val title: String, val subtitle: String,
        val poster: String?, val channel: LiveChannel?, val onClick: () -> Unit,
    )

    // rememberSaveable keeps the chosen tab when the screen is recreated. The tab starts at All.
    var tab by rememberSaveable { mutableStateOf(FavTab.All) }
    // Newest first: favorites added at 200 and 100 millis come out in that order. The list is
    // re-sorted only when a different favorites map arrives.
    val sorted = remember(favorites) { favorites.values.sortedByDescending { it.addedAtMillis } }
    val cards = remember(sorted, index) {
        // mapNotNull skips any favorite whose id is missing from the index. Such a favorite
        // vanishes from the grid and the counts, but stays in the favorites map.
        sorted.mapNotNull { fav ->
            when (fav.kind) {
                // The subtitle is "Canal {0}" filled with the channel number, or an empty string
                // when the number is null.
                FavoriteKind.Channel -> index.channelsById[fav.id]?.let { c ->
                    Card(fav.key, fav.kind, c.name,
                        listOfNotNull(c.number?.let { tr("Canal {0}", it) }).joinToString(), null, c) { onPlayChannel(c) }
                }
                // The subtitle is the year as text, for example "2021", or an empty string when
                // the year is null.
                FavoriteKind.Movie -> index.moviesById[fav.id]?.let { m ->
                    Card(fav.key, fav.kind, displayTitle(m.name),
                        listOfNotNull(m.year?.toString()).joinToString(), m.posterUrl, null) { onOpenMovie(m) }
                }
                // With year 2019 and genre "Drama" the subtitle is "2019 · Drama". A null year
                // gives just "Drama", and both null give an empty string.
                FavoriteKind.Series -> index.seriesById[fav.id]?.let { s ->
                    Card(fav.key, fav.kind, s.name,
                        listOfNotNull(s.year?.toString(), s.genre).joinToString(" · "), s.coverUrl, null) { onOpenSeries(s) }
                }
            }
        }
    }
    // Counts always use all cards, not the filtered list, so the chip numbers stay the same when
    // the tab changes.
    fun count(t: FavTab) = when (t) {
        FavTab.All -> cards.size; FavTab.Live -> cards.count { it.kind == FavoriteKind.Channel }
        FavTab.Movies -> cards.count { it.kind == FavoriteKind.Movie }; FavTab.Series -> cards.count { it.kind == FavoriteKind.Series }
    }
    // Not remembered, so it is re-filtered on every recomposition. The All tab reuses the card
    // list itself.
    val shown = when (tab) {
        FavTab.All -> cards; FavTab.Live -> cards.filter { it.kind == FavoriteKind.Channel }
        FavTab.Movies -> cards.filter { it.kind == FavoriteKind.Movie }; FavTab.Series -> cards.filter { it.kind == FavoriteKind.Series }
    }

    FpBackground {
        // Adaptive columns fit as many 170dp-minimum cells as the width allows, counting the 18dp
        // gaps. A 928dp content width gives (928+18)/(170+18) ≈ 5 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(170.dp),
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            contentPadding = PaddingValues(horizontal = 36.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Header spans the full grid width
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        HBackButton(onBack)
                        FavTab.entries.forEach { t ->
                            val sel = t == tab
                            // A click writes tab, and the next recomposition recomputes shown. sel
                            // marks the chip for the current tab.
                            HFocusable(onClick = { tab = t }, modifier = Modifier.height(48.dp), shape = RoundedCornerShape(14.dp), selected = sel) {
                                Row(Modifier.padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(tr(t.label), style = MaterialTheme.typography.titleMedium)
                                    Spacer(Modifier.width(10.dp))
                                    // Pill badge with this tab's card count, for example "3" when
                                    // three movie favorites resolve.
                                    Text("${count(t)}",
                                        modifier = Modifier.background(Color.White.copy(alpha = 0.15f), RoundedCornerShape(99.dp))
                                            .padding(horizontal = 8.dp, vertical = 2.dp),
                                        style = MaterialTheme.typography.labelMedium)
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(22.dp))

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(60.dp).background(FpColors.primary, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
                            Icon(Icons.Filled.Favorite, contentDescription = null, modifier = Modifier.size(28.dp), tint = Color.White)
                        }
                        Spacer(Modifier.width(18.dp))
                        Column {
                            Text(tr("Favoritos"), style = MaterialTheme.typography.displayMedium, color = FpColors.textPrimary)
                            Text(tr("Canais, filmes e séries que você salvou, em um só lugar."), style = MaterialTheme.typography.bodyLarge, color = FpColors.textSecondary)
                        }
                    }

                    // The check uses shown, not cards, so the hint also appears on a tab with no
                    // entries of its kind even when other tabs have cards.
                    if (shown.isEmpty()) {
                        Spacer(Modifier.height(28.dp))
                        Text(tr("Nada aqui ainda. Use o ♥ Favoritar em um canal, filme ou série."),
                            style = MaterialTheme.typography.bodyLarge, color = FpColors.textSecondary)
                    }
                }
            }
            // A lazy grid requires distinct item keys, so each fav.key must be unique among the
            // shown cards.
            items(shown, key = { it.key }) { h ->
                // A non-null channel marks a channel favorite: its card shows the logo instead of
                // a poster. Every card plays or opens through its own click handler.
                HFocusable(onClick = h.onClick, shape = RoundedCornerShape(18.dp), containerColor = FpColors.surface, focusedScale = 1.06f) {
                    HFavoritesCardContent(HFavoritesCard(h.channel, h.poster, h.title, h.kind, h.subtitle))
                }
            }
        }
    }
}
