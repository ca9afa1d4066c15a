/*
 * Builds the portrait home screen. It collects the view model's flows as lifecycle-aware state,
 * derives the continue-watching list, and renders the screen for the selected tab inside
 * VerticalShell. Home and More render even while the catalog index is null. Live, Movies and
 * Series wait for the index. The local continueTab state is shared between tabs: the Home shortcut
 * sets it, the matching catalog tab reads it as openContinue, and that tab clears it through
 * onContinueOpened.
 */
package com.valtavia.app.ui.vertical

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valtavia.app.data.FavoriteKind
import com.valtavia.app.data.LayoutMode
import com.valtavia.app.data.WatchKind
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.i18n.tr
import com.valtavia.app.platform.BackHandler
import com.valtavia.app.player.Playable
import com.valtavia.app.ui.AppViewModel
import com.valtavia.app.ui.MainTab
import com.valtavia.app.ui.SettingsSection
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.continueMovies
import com.valtavia.app.ui.continueSeries
import com.valtavia.app.ui.favoriteMovies
import com.valtavia.app.ui.favoriteSeries
import com.valtavia.app.ui.lastUnfinishedEpisodes
import com.valtavia.app.ui.trialLabel
import com.valtavia.core.catalog.Movie
import com.valtavia.core.catalog.Series

/* Items of "currently watching": resumable, no matter the kind, ordered by last
 * watched. A series counts by the watched episode, so only its newest unfinished
 * episode is kept and the show enters the list once. */
fun continueWatching(items: Map<String, WatchProgress>, limit: Int = 12): List<WatchProgress> =
    items.values.filter { it.resumable }
        .sortedByDescending { it.updatedAtMillis }
        .distinctBy { if (it.kind == WatchKind.Episode) "series:${it.seriesId}" else it.key }
        .take(limit)

/** The portrait home: the vertical shell with its tab bar, hosting the screen of the
 * selected tab. */
@Composable
fun VerticalHome(vm: AppViewModel) {
    // Each delegated value below recomposes VerticalHome when its flow emits, and collection
    // pauses while the lifecycle is below STARTED.
    val tab by vm.tab.collectAsStateWithLifecycle()
    val ui by vm.uiState.collectAsStateWithLifecycle()
    val account by vm.account.collectAsStateWithLifecycle()
    val catalog by vm.catalog.collectAsStateWithLifecycle()
    val index by vm.catalogIndex.collectAsStateWithLifecycle()
    // The progress map feeds three places: the Home continue list, the movie adapter's progress
    // fractions and both catalog continue rows.
    val progress by vm.progressStore.items.collectAsStateWithLifecycle()
    val favorites by vm.favoritesStore.items.collectAsStateWithLifecycle()
    val epg by vm.epg.collectAsStateWithLifecycle()
    // Back returns to the Home tab, only while another tab is shown.
    BackHandler(enabled = tab != MainTab.Home) { vm.selectTab(MainTab.Home) }
    // This is recomputed only when the progress map changes. Take movie A updated at 300, and
    // episodes E2 at 200 and E1 at 100 of series S, all resumable. Sorting gives A, E2, E1. The
    // keys are A's key, "series:S" and "series:S", so the result is [A, E2].
    val continueItems = remember(progress) { continueWatching(progress) }

    // The catalog tab that the home "continue" shortcut led to; that tab is told to open
    // accordingly and clears this once it has.
    var continueTab by remember { mutableStateOf<MainTab?>(null) }

    // VerticalShell hands the tab to render back as current, and every branch below keys off it.
    VerticalShell(current = tab, onSelect = vm::selectTab) { current ->
        val idx = index
        // Branches test idx, a plain local copy of index, because a delegated state property
        // cannot be smart-cast to non-null after a null check.
        when (current) {
            // Home needs no index. For See all, the catalog is Movies if any continue item is a
            // movie, otherwise Series. For example, a list holding only episodes opens Series. The
            // license flow is collected inside this branch, so it is only observed while Home is
            // shown.
            MainTab.Home -> HomeTab(
                account = account, index = idx, continueWatching = continueItems,
                favoritesCount = favorites.size, onFavorites = vm::openFavorites,
                onLive = { vm.selectTab(MainTab.Live) },
                onMovies = { vm.selectTab(MainTab.Movies) },
                onSeries = { vm.selectTab(MainTab.Series) },
                onSearch = vm::openSearch,
                listsCount = ui.lists.size, onLists = vm::openLists,
                onResume = vm::resume,
                onSeeAllContinue = {
                    // Opens the movie catalog when a movie is in progress, otherwise the series one.
                    val nextTab = if (continueItems.any { it.kind == WatchKind.Movie }) MainTab.Movies else MainTab.Series
                    continueTab = nextTab
                    vm.selectTab(nextTab)
                },
                onRemoveContinue = vm::removeFromContinue,
                trialText = trialLabel(vm.license.collectAsStateWithLifecycle().value),
            )
            // Until the catalog index exists, this tab shows only an empty FpBackground.
            MainTab.Live ->
                if (idx == null) FpBackground { } else LiveTab(
                    index = idx, epg = epg, favorites = favorites, credentials = vm.credentials(),
                    liveFormat = ui.prefs.liveFormat,
                    onRequestEpg = vm::requestEpg,
                    onToggleFavorite = { vm.favoritesStore.toggle(FavoriteKind.Channel, it.streamId) },
                    onPlay = { vm.play(Playable.Live(it)) },
                )
            // Movies lists idx.moviesByRecent with the movie categories, favorites and in-progress
            // movies. Each derived list is remembered against the inputs it reads.
            MainTab.Movies ->
                if (idx == null) FpBackground { } else CatalogTab(
                    title = tr("Filmes"), unitLabel = tr("títulos"),
                    searchPlaceholder = tr("Buscar filmes"), index = idx,
                    items = idx.moviesByRecent, categories = idx.movieCategories,
                    adapter = remember(progress) {
                        // The adapter is rebuilt when progress changes, so its lambda reads the
                        // current map. A movie shows a fraction only if its entry, looked up by
                        // the Movie key of its stream id as text, is resumable. Otherwise the
                        // fraction is null.
                        CatalogAdapter<Movie>(
                            { it.streamId }, { it.name }, { it.posterUrl }, { it.rating }, { it.year },
                            { it.categoryIds },
                            progress = { m -> progress[WatchProgress.keyOf(WatchKind.Movie, m.streamId.toString())]?.takeIf { it.resumable }?.fraction },
                        )
                    },
                    favorites = remember(idx, favorites) { favoriteMovies(idx, favorites) },
                    continueWatching = remember(idx, progress) { continueMovies(idx, progress) },
                    openContinue = continueTab == MainTab.Movies,
                    onContinueOpened = { continueTab = null },
                    onOpen = vm::openMovie,
                )
            // Series mirrors Movies, but its continue row starts from the newest unfinished
            // episodes.
            MainTab.Series ->
                if (idx == null) FpBackground { } else CatalogTab(
                    title = tr("Séries"), unitLabel = tr("títulos"),
                    searchPlaceholder = tr("Buscar séries"), index = idx,
                    items = idx.seriesByRecent, categories = idx.seriesCategories,
                    adapter = remember {
                        // Remembered with no keys, so this adapter is built once. It gets no
                        // progress lambda, so series cards carry no fraction.
                        CatalogAdapter<Series>(
                            { it.seriesId }, { it.name }, { it.coverUrl }, { it.rating }, { it.year },
                            { it.categoryIds },
                        )
                    },
                    favorites = remember(idx, favorites) { favoriteSeries(idx, favorites) },
                    continueWatching = remember(idx, progress) {
                        // The raw progress map is first reduced by lastUnfinishedEpisodes before
                        // continueSeries maps it onto the index.
                        continueSeries(idx, lastUnfinishedEpisodes(progress))
                    },
                    openContinue = continueTab == MainTab.Series,
                    onContinueOpened = { continueTab = null },
                    onOpen = vm::openSeries,
                )
            // When the layout preference is unset, More reports Vertical. Refresh calls
            // loadCatalog with force set to true, and settings open at the Player section.
            MainTab.More -> MoreTab(
                account = account, list = ui.savedList, catalog = catalog,
                layoutMode = ui.layoutMode ?: LayoutMode.Vertical, favoritesCount = favorites.size,
                onFavorites = vm::openFavorites,
                onChangeLayout = vm::openLayoutPicker,
                onRefreshCatalog = { vm.loadCatalog(force = true) },
                listsCount = ui.lists.size, onLists = vm::openLists,
                onSettings = { vm.openSettings(SettingsSection.Player) },
            )
        }
    }
}
