/*
 * Builds a landscape catalog screen for one section: a left rail of shortcut entries and
 * categories with counts, and a poster grid that fills the remaining width. HCatalog holds two
 * saved pieces of state, the selected filter and the search query, and derives the grid contents
 * from them on each change. A non-blank query overrides the filter, and clicking a rail entry sets
 * the filter and clears the query. CatalogAdapter supplies every per-item value for any item type
 * T. PosterTile draws each grid cell, and FeaturedHero draws a full-width banner that appears only
 * under the recently added filter.
 */
package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.CatalogIndex
import com.valtavia.app.data.CategoryCount
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.MainTab
import com.valtavia.app.ui.components.FpArtwork
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.components.FpSearchField
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.vertical.CatalogAdapter
import com.valtavia.app.ui.vertical.RatingBadge
import com.valtavia.app.ui.vertical.ThinProgress
import com.valtavia.app.ui.vertical.br
import com.valtavia.app.ui.vertical.displayTitle
import java.util.Locale

// ─────────────────────────────────────────────────────────────────────────────
// CATÁLOGO (Movies / Series)
//   Esquerda: lista de categorias com contagem.
//   Centro: grade de pôsteres que preenche o resto.
//   Topo: seção + pesquisar + contagem.
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun <T> HCatalog(
    section: MainTab,
    unitLabel: String,
    searchPlaceholder: String,
    index: CatalogIndex,
    items: List<T>,
    categories: List<CategoryCount>,
    adapter: CatalogAdapter<T>,
    favorites: List<T>,
    continueWatching: List<T>,
    initialFilter: String,
    isFavorite: (T) -> Boolean,
    onBack: () -> Unit,
    onSelectSection: (MainTab) -> Unit,
    onOpen: (T) -> Unit,
    onPlay: (T) -> Unit,
    onToggleFavorite: (T) -> Unit,
) {
    // Cada tela do catálogo guarda seu último filtro.
    var filter by rememberSaveable(initialFilter) { mutableStateOf(initialFilter) }
    // Unlike filter, query has no remember key, so a new initialFilter replaces the filter but
    // keeps any text already typed.
    var query by rememberSaveable { mutableStateOf("") }
    // The grid and the scroll-reset effect share this state, so the effect can move the grid back
    // to its first item.
    val gridState = rememberLazyGridState()

    // Maps category id to display name and is rebuilt only when the categories list changes; both
    // the title label and each poster's genre look names up here, and with duplicate ids associate
    // keeps the last name.
    val categoryNameById = remember(categories) {
        categories.associate { it.category.id to it.category.name }
    }

    // Troca de filtro ou de busca → volta pro topo.
    LaunchedEffect(filter, query.isBlank()) { gridState.scrollToItem(0) }

    // Foco inicial na lista de categorias.
    val railFocus = remember { FocusRequester() }
    // Keyed on Unit, so this runs once on entry. requestFocus throws when no composed node carries
    // railFocus, which happens if the filter matches no rail entry or the lazy list has not
    // composed it; runCatching turns that into no initial focus.
    LaunchedEffect(Unit) { runCatching { railFocus.requestFocus() } }

    // These sentinel values serve as both filter values and LazyColumn item keys. A category id
    // equal to one of them would give the rail two items with the same key, which LazyColumn
    // rejects.
    val favoritesKey = "__favoritos__"
    val continueKey = "__continuar__"
    val recentKey = "__recentes__"

    // O item selecionado da lista lateral recebe o foco inicial.
    val focusIfSelected: (Boolean) -> Modifier = remember {
        { selected -> if (selected) Modifier.focusRequester(railFocus) else Modifier }
    }

    // Lista exibida: a busca ganha de tudo.
    val filtered = remember(items, filter, query, favorites, continueWatching) {
        // The query is trimmed and normalized here, and each item name goes through
        // index.searchKey, so matching is substring containment between the two normalized forms.
        val q = CatalogIndex.normalizeForSearch(query.trim())
        when {
            // A search ignores the current filter and covers all items; because the sequence is
            // lazy, it stops after 300 matches, so a query matching 1,000 titles shows the first
            // 300 in the order of items.
            q.isNotEmpty() -> items.asSequence()
                .filter { index.searchKey(adapter.name(it)).contains(q) }
                .take(300).toList()
            // "Recent" is simply the first 60 entries in the order items arrives, and the rail
            // count for this entry uses the same cap.
            filter == recentKey -> items.take(60)
            // Favorites and continue-watching lists are shown exactly as passed in, without
            // checking them against items.
            filter == favoritesKey -> favorites
            filter == continueKey -> continueWatching
            else -> items.filter { adapter.categoryIds(it).contains(filter) }
        }
    }

    // This is recomputed on every recomposition instead of being remembered, and it follows the
    // same precedence as filtered. An unknown category id gives an empty title.
    val titleLabel = when {
        query.isNotBlank() -> tr("Resultados para \"{0}\"", query)
        filter == recentKey -> tr("Adicionados recentemente")
        filter == favoritesKey -> tr("Favoritos")
        filter == continueKey -> tr("Continuar assistindo")
        else -> categoryNameById[filter] ?: ""
    }

    // Hero da vitrine: o primeiro item que tiver pôster.
    val featured = remember(items) { items.firstOrNull { adapter.poster(it) != null } ?: items.firstOrNull() }

    // Everything below is drawn inside FpBackground.
    FpBackground {
        // Safe-drawing insets come first, then the fixed 28/18 dp margins, so the margins apply
        // inside the system bars.
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 28.dp, vertical = 18.dp),
        ) {
            // Cabeçalho do catálogo: pesquisa + contagem + seção.
            HSectionTop(
                section = section,
                onBack = onBack,
                onSelectSection = onSelectSection,
            ) {
                // weight(1f) lets the search field take whatever header width the stats pill
                // leaves.
                FpSearchField(
                    query = query,
                    onQueryChange = { query = it },
                    placeholder = searchPlaceholder,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(14.dp))
                // The pill shows the total size of items, regardless of the current filter or
                // search.
                HStatsPill(
                    chips = listOf(items.size.br() to unitLabel.uppercase(Locale.ROOT)),
                )
            }

            Spacer(Modifier.height(16.dp))

            // The rail takes 24% and the grid 76% of the width. The grid fits as many columns of
            // at least 150 dp as it can: for an 888 dp inner width with 16 dp gaps, (888 + 16) /
            // (150 + 16) rounds down to 5 columns.
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // ESQUERDA: categorias
                LazyColumn(
                    modifier = Modifier
                        .weight(0.24f)
                        .fillMaxHeight(),
                    contentPadding = PaddingValues(4.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // An entry is highlighted only while the query is blank, but focusIfSelected
                    // checks only the filter. During a search, initial focus therefore still goes
                    // to the last filter's entry.
                    item(favoritesKey) {
                        HSideItem(
                            label = tr("Favoritos"),
                            count = favorites.size,
                            selected = filter == favoritesKey && query.isBlank(),
                            onClick = { filter = favoritesKey; query = "" },
                            modifier = focusIfSelected(filter == favoritesKey),
                        )
                    }
                    // Count is the size of the continue-watching list as passed, matching what the
                    // grid shows for this filter.
                    item(continueKey) {
                        HSideItem(
                            label = tr("Continuar assistindo"),
                            count = continueWatching.size,
                            selected = filter == continueKey && query.isBlank(),
                            onClick = { filter = continueKey; query = "" },
                            modifier = focusIfSelected(filter == continueKey),
                        )
                    }
                    // The count is capped at 60 to match items.take(60); for example, 25 items
                    // show 25 and 400 items show 60.
                    item(recentKey) {
                        HSideItem(
                            label = tr("Adicionados recentemente"),
                            count = items.size.coerceAtMost(60),
                            selected = filter == recentKey && query.isBlank(),
                            onClick = { filter = recentKey; query = "" },
                            modifier = focusIfSelected(filter == recentKey),
                        )
                    }
                    // Category rows are keyed by category id and set the filter to that id, which
                    // the else branch of filtered matches against adapter.categoryIds.
                    items(categories, key = { it.category.id }) { categoryCount ->
                        CategoryItem(
                            item = categoryCount,
                            selected = filter == categoryCount.category.id && query.isBlank(),
                            onClick = { filter = categoryCount.category.id; query = "" },
                            modifier = focusIfSelected(filter == categoryCount.category.id),
                        )
                    }
                }

                // CENTRO: grade
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    modifier = Modifier
                        .weight(0.76f)
                        .fillMaxHeight(),
                    state = gridState,
                    contentPadding = PaddingValues(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    // Hero da vitrine só nos recentes (não em busca/categoria/seção especial).
                    if (filter == recentKey && query.isBlank() && featured != null) {
                        // The span of maxLineSpan makes the hero take a whole row whatever the
                        // column count is.
                        item(key = "featured", span = { GridItemSpan(maxLineSpan) }) {
                            // Only MainTab.Movies gets the weekly-highlight label; every other
                            // section gets the series label.
                            val label = if (section == MainTab.Movies) tr("DESTAQUE DA SEMANA") else tr("SÉRIE EM DESTAQUE")
                            val year = adapter.year(featured)?.toString()
                            // The genre comes from the first of the item's category ids that has a
                            // known name; ids missing from categories are skipped.
                            val genre = adapter.categoryIds(featured).firstNotNullOfOrNull { categoryNameById[it] }
                            // When both year and genre are missing this gives an empty string, and
                            // FeaturedHero then hides the meta line.
                            val meta = listOfNotNull(year, genre).joinToString(" · ")
                            // Every callback captures the featured item, so the hero's buttons
                            // always act on it, not on a grid selection.
                            FeaturedHero(
                                label = label,
                                title = displayTitle(adapter.name(featured)),
                                meta = meta,
                                imageUrl = adapter.poster(featured),
                                favorite = isFavorite(featured),
                                onPlay = { onPlay(featured) },
                                onOpen = { onOpen(featured) },
                                onToggleFavorite = { onToggleFavorite(featured) },
                            )
                        }
                    }

                    // The title row is always emitted, even with no results, so the heading and
                    // its zero count stay visible.
                    item(key = "title", span = { GridItemSpan(maxLineSpan) }) {
                        Row(
                            Modifier.padding(top = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                titleLabel,
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = FpColors.textPrimary,
                                style = MaterialTheme.typography.headlineMedium,
                            )
                            // This counts the displayed list, which during a search is at most
                            // 300, unlike the header pill's total.
                            Text(
                                if (filtered.size == 1) tr("1 título") else tr("{0} títulos", filtered.size.br()),
                                color = FpColors.textSecondary,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                    // The empty-state row appears below the title row only when the derived list
                    // is empty.
                    if (filtered.isEmpty()) {
                        item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                            Text(
                                when {
                                    // The checks follow the same order as filtered: search first,
                                    // then the two personal lists. Recent and category filters
                                    // fall through to the generic message.
                                    query.isNotBlank() -> tr("Nada encontrado.")
                                    filter == favoritesKey -> tr("Nada salvo ainda. Use o ♥ Favoritar na página do título.")
                                    filter == continueKey -> tr("Você ainda não começou nenhum título.")
                                    else -> tr("Nada encontrado.")
                                },
                                color = FpColors.textSecondary,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                    // The "p" prefix keeps poster keys apart from the fixed keys "featured",
                    // "title" and "empty". adapter.key must be unique per item, because duplicate
                    // keys in one lazy grid are rejected.
                    items(filtered, key = { "p" + adapter.key(it).toString() }) { item ->
                        PosterTile(
                            title = displayTitle(adapter.name(item)),
                            // Year 2019 and category Drama give "2019 · Drama"; only the parts
                            // present are joined.
                            meta = listOfNotNull(
                                adapter.year(item)?.toString(),
                                adapter.categoryIds(item).firstNotNullOfOrNull { categoryNameById[it] },
                            ).joinToString(" · "),
                            imageUrl = adapter.poster(item),
                            rating = adapter.rating(item),
                            progress = adapter.progress(item),
                            onClick = { onOpen(item) },
                        )
                    }
                }
            }
        }
    }
}

// ── Pôster: pôster grande + título + meta, foco cresce ──────────────────────

@Composable
fun PosterTile(
    title: String,
    meta: String,
    imageUrl: String?,
    rating: Double?,
    progress: Float?,
    onClick: () -> Unit,
    /** Etiqueta opcional no canto superior esquerdo. */
    badge: String? = null,
) {
    // The rounded shape, surface color and 1.06 focused scale are passed to HFocusable, which
    // wraps the whole tile and receives the click.
    HFocusable(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        containerColor = FpColors.surface,
        focusedScale = 1.06f,
    ) {
        // The image sits on top and the text block below it, both inside the focusable container.
        Column {
            // Only the top corners are rounded so the image meets the text block flush. The 2:3
            // ratio makes height 1.5 times width, so a 150 dp tile gets a 225 dp tall image.
            FpArtwork(
                url = imageUrl,
                title = title,
                shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomEnd = 0.dp, bottomStart = 0.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f),
                titleStyle = MaterialTheme.typography.titleLarge,
            ) {
                // The rating badge is drawn only when the adapter returns a rating, and sits in
                // the top-end corner.
                rating?.let {
                    RatingBadge(
                        rating = it,
                        modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                    )
                }
                // The padding before background sets the gap from the image edge, and the padding
                // after it sets the inner spacing of the label. Swapping them would change the
                // size of the dark chip.
                if (badge != null) {
                    Text(
                        badge,
                        modifier = Modifier.align(Alignment.TopStart).padding(8.dp)
                            .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 7.dp, vertical = 3.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Barra de progresso.
                if (progress != null && progress > 0f) {
                    // A null or zero progress hides the bar, so untouched titles show no track.
                    ThinProgress(progress, Modifier.align(Alignment.BottomCenter).fillMaxWidth())
                }
            }
            // Title and meta are each limited to one ellipsized line, which keeps tiles in a row
            // the same height.
            Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                Text(
                    title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = FpColors.textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                )
                // A blank meta removes the line entirely instead of leaving an empty gap.
                if (meta.isNotBlank()) {
                    Text(
                        meta,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = FpColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

// ── Hero da vitrine ─────────────────────────────────────────────────────────

@Composable
private fun FeaturedHero(
    label: String,
    title: String,
    meta: String,
    imageUrl: String?,
    favorite: Boolean,
    onPlay: () -> Unit,
    onOpen: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // The fixed 230 dp height holds both layers: the artwork below and the text column drawn over
    // it.
    Box(
        Modifier
            .fillMaxWidth()
            .height(230.dp),
    ) {
        // The placeholder title is turned off because the hero draws the title itself in the
        // column below.
        FpArtwork(imageUrl, title, RoundedCornerShape(22.dp), Modifier.fillMaxSize(), showTitleOnPlaceholder = false) {
            // Gradiente pra dentro do hero — lê-se o texto sobre o pôster.
            Box(
                Modifier
                    .matchParentSize()
                    .background(Brush.horizontalGradient(listOf(Color.Black.copy(alpha = 0.85f), Color.Transparent))),
            )
        }
        // The text column is anchored at center-start, over the dark side of the gradient.
        Column(
            Modifier
                .align(Alignment.CenterStart)
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // The label (for example the weekly-highlight text) is drawn in the accent color above
            // the title.
            Text(label, color = FpColors.accent, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(6.dp))
            // The title is limited to one ellipsized line so the 230 dp height is not exceeded.
            Text(
                title,
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.displayMedium,
            )
            // The spacer sits inside the condition, so an empty meta leaves no extra gap.
            if (meta.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(meta, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyLarge)
            }
            // A 16 dp gap separates the text block from the action buttons.
            Spacer(Modifier.height(16.dp))
            // All three buttons share a 48 dp height and a 14 dp corner shape so they line up in
            // one row.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only the play button passes primary = true; the other two use a translucent
                // black container instead.
                HFocusable(
                    onClick = onPlay,
                    modifier = Modifier.height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    primary = true,
                ) {
                    // The play glyph is joined to the translated text, so only the words are
                    // translated.
                    Box(
                        Modifier.padding(horizontal = 22.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text("▶  " + tr("Assistir agora"), color = Color.White, style = MaterialTheme.typography.titleMedium) }
                }

                // This button calls onToggleFavorite, and its icon, tint and text switch on the
                // favorite flag passed in.
                HFocusable(
                    onClick = onToggleFavorite,
                    modifier = Modifier.height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    containerColor = Color.Black.copy(alpha = 0.45f),
                ) {
                    // Horizontal padding on the inner row sets the button width from its content.
                    Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The content description is null because the text next to the icon
                        // already labels the button.
                        Icon(
                            if (favorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                            null,
                            Modifier.size(20.dp),
                            tint = if (favorite) FpColors.live else Color.White,
                        )
                        // An 8 dp spacer separates the icon from its text.
                        Spacer(Modifier.width(8.dp))
                        // The text switches with the same flag as the icon, so the two always
                        // match.
                        Text(
                            if (favorite) tr("Favoritado") else tr("Favoritar"),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }

                // This button calls onOpen, the same callback a poster tile uses for its click.
                HFocusable(
                    onClick = onOpen,
                    modifier = Modifier.height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    containerColor = Color.Black.copy(alpha = 0.45f),
                ) {
                    // The Box centers the text inside the 48 dp height.
                    Box(Modifier.padding(horizontal = 20.dp), contentAlignment = Alignment.Center) {
                        // The text uses titleMedium to match the other two buttons.
                        Text(tr("Ver detalhes"), style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }
    }
}
