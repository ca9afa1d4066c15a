package com.valtavia.app.ui.vertical

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.CatalogIndex
import com.valtavia.app.data.CategoryCount
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.FpArtwork
import com.valtavia.app.ui.components.FpSearchField
import com.valtavia.app.ui.components.fpCardShape
import com.valtavia.app.ui.theme.FpColors

/**
 * One catalogue tab for the vertical modes (Filmes, Séries):
 *
 *  • A **search bar** over the diacritic-folded keys of [CatalogIndex]: "animacao" finds "Animação".
 *    Searches every item, with no category filter, and shows at most 300 results.
 *  • Category **chips**: "Todos" + "Favoritos" (when any) + "Continuar assistindo" (when any) +
 *    every category. Choosing a category shows ONLY its items.
 *  • A **featured hero card** (large image + title) above the per-category sections of "Todos".
 *  • A 3-per-row **POSTER GRID**.
 *
 * Generic over the item type via [CatalogAdapter]; a tapped item is handed to [onOpen].
 */
@Composable
fun <T : Any> CatalogTab(
    title: String,
    unitLabel: String,
    searchPlaceholder: String,
    index: CatalogIndex,
    items: List<T>,
    categories: List<CategoryCount>,
    adapter: CatalogAdapter<T>,
    favorites: List<T> = emptyList(),
    continueWatching: List<T> = emptyList(),
    openContinue: Boolean = false,
    onContinueOpened: () -> Unit = {},
    onOpen: (T) -> Unit,
) {
    var query by rememberSaveable { mutableStateOf("") }
    // Default to "Todos".
    var chosen by rememberSaveable { mutableStateOf("__todos__") }
    // "Continuar assistindo" vem com a aba JÁ aberta; o flag é consumido via onContinueOpened para
    // que o usuário possa trocar de categoria livremente.
    LaunchedEffect(openContinue) {
        // The effect reruns only when openContinue changes. Calling onContinueOpened lets the
        // caller reset the flag, so a later true value triggers it again.
        if (openContinue) {
            chosen = "__continuar__"
            // The query must be cleared because an active search takes priority over any category
            // and hides the chips, which would keep the Continuar shelf out of view.
            query = ""
            onContinueOpened()
        }
    }
    // Favorites or Continue with an empty list point at "Todos" instead of a blank grid. Derived
    // (not written back into saved state).
    val categoryId = when {
        // chosen keeps "__favoritos__" / "__continuar__" here, so the shelf comes back by itself
        // once that list becomes non-empty again.
        chosen == "__favoritos__" && favorites.isEmpty() -> "__todos__"
        chosen == "__continuar__" && continueWatching.isEmpty() -> "__todos__"
        else -> chosen
    }

    // The search can replace the list under the grid, so pinning the viewport to the top keeps the
    // header/search reachable regardless of the previous scroll.
    val gridState = rememberLazyGridState()
    // Fast category name lookup for the chips' labels + the meta line.
    val categoryName = remember(categories) { categories.associate { it.category.id to it.category.name } }
    // Keyed on query.isBlank() rather than query, so the grid jumps to the top when a search
    // starts or ends but not on every keystroke.
    LaunchedEffect(categoryId, query.isBlank()) { gridState.scrollToItem(0) }

    // Search across the folded index: every item whose folded name contains the folded query,
    // in catalogue order, at most 300.
    val searchResults = remember(items, query) {
        // The query is trimmed before folding, so a query of only spaces folds to empty and yields
        // no results.
        val q = CatalogIndex.normalizeForSearch(query.trim())
        if (q.isEmpty()) emptyList()
        else items.asSequence().filter { index.searchKey(adapter.name(it)).contains(q) }.take(300).toList()
    }

    // Keyed on favorites and continueWatching as well, because those two shelves show the lists
    // directly rather than filtering items.
    val categoryItems = remember(items, categoryId, favorites, continueWatching) {
        when (categoryId) {
            "__favoritos__" -> favorites
            "__continuar__" -> continueWatching
            "__todos__" -> emptyList() // rendered as hub sections instead
            else -> items.filter { categoryId in adapter.categoryIds(it) }
        }
    }
    // "Todos" hub sections — each category's items in CATALOGUE ORDER, NOT re-ranked. Capped at the
    // first 10 categories and 6 items each so the All page stays light; the rest is one tap away via
    // its chip. Items are grouped by categoryId in ONE pass instead of filtering per category.
    val sections = remember(items, categories) {
        val byCategory = HashMap<String, MutableList<T>>()
        items.forEach { item ->
            adapter.categoryIds(item).forEach { id ->
                val l = byCategory.getOrPut(id) { mutableListOf() }
                // The cap applies per category during the single pass. An item in several
                // categories is added to each of them, and items past the sixth in a category are
                // skipped.
                if (l.size < 6) l.add(item)
            }
        }
        categories.take(10)
            .mapNotNull { c -> byCategory[c.category.id]?.let { c to it } }
    }
    // Featured hero = the first catalogue item that actually carries artwork, so the card never shows
    // a blank icon when an early row happens to be missing a logo.
    val featured = remember(items) { items.firstOrNull { adapter.poster(it) != null } ?: items.firstOrNull() }

    // THREE posters side-by-side.
    val cols = 3
    LazyVerticalGrid(
        columns = GridCells.Fixed(cols),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        fullWidth("header") {
            // statusBarsPadding keeps the tab header clear of the status bar.
            Column(modifier = Modifier.statusBarsPadding().padding(top = 20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        title,
                        modifier = Modifier.weight(1f),
                        color = FpColors.textPrimary,
                        style = MaterialTheme.typography.displayMedium,
                    )
                    Text("${br(items.size)} $unitLabel",
                        color = FpColors.textSecondary, style = MaterialTheme.typography.bodyLarge)
                }
                Spacer(Modifier.height(16.dp))
                FpSearchField(query, { query = it }, searchPlaceholder, Modifier.fillMaxWidth())
                Spacer(Modifier.height(14.dp))
            }
        }

        // Hide the category chip row while a search is active.
        if (query.isBlank()) fullWidth("chips") {
            // Chips: "Todos", then "Favoritos" / "Continuar assistindo" when non-empty, then every category.
            val chipIds = buildList {
                add("__todos__")
                if (favorites.isNotEmpty()) add("__favoritos__")
                if (continueWatching.isNotEmpty()) add("__continuar__")
                categories.forEach { add(it.category.id) }
            }
            ChipRow(
                chipIds, label = { axis ->
                    when (axis) { "__favoritos__" -> tr("Favoritos")
                        "__continuar__" -> tr("Continuar assistindo")
                        "__todos__" -> tr("Todos"); else -> categoryName[axis] ?: "" } },
                isSelected = { axis -> axis == categoryId }, onSelect = { chosen = it },
                contentPadding = PaddingValues(0.dp),
            )
        }

        if (query.isNotBlank()) {
            fullWidth("results") {
                // searchResults stops at 300, so reaching 300 means the list may be truncated.
                // Exactly 300 matches also shows the "more than" text.
                Text(if (searchResults.size >= 300)
                    tr("Mais de {0} resultados. Refine a busca.", 300)
                    else tr("{0} resultados", br(searchResults.size)),
                    color = FpColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            posterItems(searchResults, adapter, onOpen, "s")
        } else if (categoryId == "__todos__") {
            // "Todos": a featured hero + one capped, catalogue-ordered poster section per category.
            // Tapping a section's "Ver todos" selects that category's chip.
            featured?.let { f -> fullWidth("featured") {
                // meta joins the year and the first category that has a known name, for example
                // "2019 · Ação". It is empty when neither is present, and the card then omits that
                // line.
                val meta = listOfNotNull(adapter.year(f)?.toString(),
                    adapter.categoryIds(f).firstNotNullOfOrNull { categoryName[it] })
                    .joinToString(" · ")
                FeaturedCard(
                    label = tr("DESTAQUE"), title = displayTitle(adapter.name(f)),
                    meta = meta, imageUrl = adapter.poster(f), onClick = { onOpen(f) },
                    modifier = Modifier.padding(top = 8.dp),
                )
            } }
            // Sections follow the order of categories. The header and the posters use separate key
            // prefixes, "h-" and "sec-", so they never collide.
            for ((cat, catItems) in sections) {
                fullWidth("h-" + cat.category.id) {
                    SectionHeader(
                        cat.category.name, modifier = Modifier.padding(top = 14.dp),
                        action = tr("Ver todos"), onAction = { chosen = cat.category.id },
                    )
                }
                posterItems(catItems, adapter, onOpen, "sec-" + cat.category.id)
            }
        } else {
            // A category SHELF (or the Favoritos / Continuar mirror) — its items in catalogue order
            // as one grid.
            fullWidth("count") {
                // Exactly one item uses the singular text. Zero and every other count use the
                // plural template.
                Text(if (categoryItems.size == 1) tr("1 título") else tr("{0} títulos", br(categoryItems.size)),
                    modifier = Modifier.padding(top = 4.dp),
                    color = FpColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            posterItems(categoryItems, adapter, onOpen, "cat")
        }
    }
}

/** Adds [key] as a full-width (all-columns) cell — the tab's header blocks/sections. */
private fun LazyGridScope.fullWidth(
    key: String, content: @Composable () -> Unit,
) {
    // maxLineSpan is the full column count (3 here), so these cells always take a row of their
    // own.
    item(key = key, span = { GridItemSpan(maxLineSpan) }) { content() }
}

/** Renders [list] as poster cards keyed `<prefix>-<key>`. */
private fun <T : Any> LazyGridScope.posterItems(
    list: List<T>, adapter: CatalogAdapter<T>, onOpen: (T) -> Unit, prefix: String,
) {
    // The prefix keeps keys unique when the same item appears in several hub sections, for example
    // "sec-a-42" and "sec-b-42". Within one list, adapter.key must still differ per item, because
    // the grid rejects duplicate keys.
    items(list, key = { "$prefix-${adapter.key(it)}" }) { item ->
        PosterCard(
            title = adapter.name(item), imageUrl = adapter.poster(item), rating = adapter.rating(item),
            onClick = { onOpen(item) }, progress = adapter.progress(item),
        )
    }
}

/** The featured hero tile — a wide artwork card; click → [onClick]. */
@Composable
fun FeaturedCard(
    label: String, title: String, meta: String, imageUrl: String?,
    onClick: () -> Unit, modifier: Modifier = Modifier,
) {
    // The transparent surface colour lets the artwork fill the card. The surface adds only the
    // border, the shape and the click.
    Surface(onClick = onClick, modifier = modifier.fillMaxWidth().height(190.dp), shape = fpCardShape,
        color = Color.Transparent, border = BorderStroke(1.dp, FpColors.border)) {
        FpArtwork(imageUrl, title, fpCardShape, Modifier.fillMaxSize(), showTitleOnPlaceholder = false) {
            // The gradient fades from darker on the left to transparent on the right, so the
            // bottom-start text sits over the darker side.
            Box(Modifier.fillMaxSize().background(
                Brush.horizontalGradient(listOf(Color(0xE6070D1C),
                    Color(0x99070D1C), Color.Transparent))))
            Column(Modifier.align(Alignment.BottomStart).padding(22.dp)) {
                Text(label, color = FpColors.accent, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(6.dp))
                // Up to two lines, ellipsized.
                Text(title, color = Color.White, style = MaterialTheme.typography.headlineLarge,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The spacer sits inside the check so an empty meta leaves no stray gap below the
                // title.
                if (meta.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(meta, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
}
