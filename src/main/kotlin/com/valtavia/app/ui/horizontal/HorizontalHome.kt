/*
 * Builds the horizontal layout's root screen by collecting the view model's flows and showing one
 * of four screens for the active tab: Home, Live, Movies or Series. The shared, saveable movies
 * filter is set in two ways: the home resume-browse action opens Movies on the continue filter,
 * and section navigation resets it to recents. Live, Movies and Series show only an empty
 * background while the catalog index is null. Back from any screen other than Home returns to
 * Home. Leaving Home either exits at once or raises a confirmation dialog.
 */
package com.valtavia.app.ui.horizontal

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.valtavia.app.data.Favorite
import com.valtavia.app.data.FavoriteKind
import com.valtavia.app.data.WatchKind
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.device.DeviceKind
import com.valtavia.app.i18n.tr
import com.valtavia.app.platform.BackHandler
import com.valtavia.app.platform.LocalPlatformActions
import com.valtavia.app.player.Playable
import com.valtavia.app.ui.AppViewModel
import com.valtavia.app.ui.MainTab
import com.valtavia.app.ui.SettingsSection
import com.valtavia.app.ui.favoriteMovies
import com.valtavia.app.ui.favoriteSeries
import com.valtavia.app.ui.trialLabel
import com.valtavia.app.ui.continueMovies
import com.valtavia.app.ui.continueSeries
import com.valtavia.app.ui.lastUnfinishedEpisodes
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.vertical.CatalogAdapter
import com.valtavia.app.ui.vertical.continueWatching
import com.valtavia.core.catalog.Movie
import com.valtavia.core.catalog.Series

/**
 * Raiz da navegação horizontal: mostra Início, Ao vivo, Filmes ou Séries conforme a tab ativa.
 * Back fora do Início volta para o Início; a saída do Início pode pedir confirmação (prefs.confirmExit).
 */
@Composable
fun HorizontalHome(vm: AppViewModel) {
    // Each flow is collected only while the lifecycle is at least started, and any new value
    // recomposes this function.
    val tab by vm.tab.collectAsStateWithLifecycle()
    val ui by vm.uiState.collectAsStateWithLifecycle()
    val account by vm.account.collectAsStateWithLifecycle()
    val idx by vm.catalogIndex.collectAsStateWithLifecycle()
    val progress by vm.progressStore.items.collectAsStateWithLifecycle()
    val favorites by vm.favoritesStore.items.collectAsStateWithLifecycle()
    val epg by vm.epg.collectAsStateWithLifecycle()
    val actions = LocalPlatformActions.current
    // This flag is set by onExitBegin and cleared by the dialog. It uses plain remember, so unlike
    // moviesAct it is not restored after recreation.
    var confirmExit by remember { mutableStateOf(false) }
    // Filtro ativo da tab Filmes; "__continuar__" abre direto em Continuar assistindo
    val moviesAct = rememberSaveable { mutableStateOf("__recentes__") }
    // Passed as onOpenHome to Live and onBack to both catalogs, so each screen's own back action
    // leads to the same place as the system back.
    val goHome = { vm.selectTab(MainTab.Home) }
    // The filter is written before the tab switch, so the Movies branch reads "__continuar__" as
    // its initialFilter when it first composes.
    val openFilms = {
        moviesAct.value = "__continuar__"
        vm.selectTab(MainTab.Movies)
    }
    // Entrar em Filmes pela seção sempre volta ao filtro de recentes
    val selectSection = { t: MainTab ->
        if (t == MainTab.Movies) moviesAct.value = "__recentes__"
        vm.selectTab(t)
    }
    // More is shown as Home. This also leaves the back handler disabled on More, so back there
    // follows the default behaviour instead of switching tabs.
    val current = if (tab == MainTab.More) MainTab.Home else tab
    // Back fora do Início volta para o Início
    BackHandler(enabled = current != MainTab.Home) { vm.selectTab(MainTab.Home) }
    // The list is rebuilt only when a new progress map is emitted, not on every recomposition.
    val continueItems = remember(progress) { continueWatching(progress) }
    val home: @Composable () -> Unit = {
        HHome(
            account = account,
            index = idx,
            continueItems = continueItems,
            favoritesCount = favorites.size,
            onOpenSearch = vm::openSearch,
            onOpenLive = { selectSection(MainTab.Live) },
            onOpenMovies = { selectSection(MainTab.Movies) },
            onOpenSeries = { selectSection(MainTab.Series) },
            onOpenFavorites = vm::openFavorites,
            listsCount = ui.lists.size,
            onOpenLists = vm::openLists,
            onOpenAccount = { vm.openSettings(SettingsSection.Account) },
            onOpenPlayerSettings = { vm.openSettings(SettingsSection.Player) },
            onExitBegin = { if (ui.prefs.confirmExit) confirmExit = true else actions.exitApp() },
            onResume = { p -> vm.resume(p) },
            onResumeBrowse = openFilms,
            onRemove = { p -> vm.removeFromContinue(p) },
            removeHint = when (vm.deviceKind) {
                // Hint text depends on the device kind. Any kind other than Phone or Desktop, such
                // as a remote-driven device, gets the hold-OK wording.
                DeviceKind.Phone -> tr("Toque e segure para remover")
                DeviceKind.Desktop -> tr("Clique e segure para remover")
                else -> tr("Segure OK para remover")
            },
            trialLabel = trialLabel(vm.license.collectAsStateWithLifecycle().value)
        )
    }
    // Only the branch for current composes. Switching tabs disposes the previous screen and
    // everything it remembered, apart from moviesAct, which lives at this level.
    when (current) {
        MainTab.Home -> home()
        MainTab.Live ->
            when (val i = idx) {
                // Without a catalog index there is nothing to list, so a bare background stands in
                // until the index is loaded.
                null -> FpBackground { }
                else -> HLive(
                    index = i,
                    epg = epg,
                    favorites = favorites,
                    creds = vm.credentials(),
                    liveFormat = ui.prefs.liveFormat,
                    onOpenHome = goHome,
                    onSelectSection = selectSection,
                    onRequestEpg = vm::requestEpg,
                    onToggleFavorite = { ch ->
                        vm.favoritesStore.toggle(FavoriteKind.Channel, ch.streamId)
                    },
                    onLaunch = { ch -> vm.play(Playable.Live(ch)) },
                )
            }
        MainTab.Movies ->
            when (val i = idx) {
                null -> FpBackground { }
                else -> {
                    // Keyed on both the index and favorites, because the favorite movies are
                    // resolved against the catalog. A change to either one rebuilds the list.
                    val favs = remember(i, favorites) { favoriteMovies(i, favorites) }
                    // Continue-watching movies are likewise resolved from the progress map against
                    // the current index.
                    val continueIt = remember(i, progress) { continueMovies(i, progress) }
                    HCatalog<Movie>(
                        section = MainTab.Movies,
                        unitLabel = tr("filmes"),
                        searchPlaceholder = tr("Buscar filmes"),
                        index = i,
                        items = i.moviesByRecent,
                        categories = i.movieCategories,
                        adapter = remember(progress) {
                            // The adapter is rebuilt when progress changes, so its progress lambda
                            // always reads the latest map. For a movie with streamId 42, the
                            // lookup uses WatchProgress.keyOf(Movie, "42"). The lambda returns
                            // that entry's fraction only if the entry is resumable, and null
                            // otherwise or when no entry exists.
                            CatalogAdapter(
                                key = Movie::streamId,
                                name = Movie::name,
                                poster = Movie::posterUrl,
                                rating = Movie::rating,
                                year = Movie::year,
                                categoryIds = Movie::categoryIds,
                                progress = { m ->
                                    progress[WatchProgress.keyOf(WatchKind.Movie, m.streamId.toString())]
                                        ?.takeIf { it.resumable }?.fraction
                                },
                            )
                        },
                        favorites = favs,
                        continueWatching = continueIt,
                        initialFilter = moviesAct.value,
                        isFavorite = { m -> favorites.containsKey(Favorite.keyOf(FavoriteKind.Movie, m.streamId)) },
                        onBack = goHome,
                        onSelectSection = selectSection,
                        onOpen = vm::openMovie,
                        onPlay = { m -> vm.play(Playable.Film(m)) },
                        onToggleFavorite = { m -> vm.favoritesStore.toggle(FavoriteKind.Movie, m.streamId) },
                    )
                }
            }
        // Series progress comes from each series' last unfinished episode rather than from a
        // per-series entry.
        MainTab.Series ->
            when (val i = idx) {
                null -> FpBackground { }
                else -> {
                    // Último episódio não terminado de cada série
                    val lastEpisodes = remember(progress) { lastUnfinishedEpisodes(progress) }
                    val favs = remember(i, favorites) { favoriteSeries(i, favorites) }
                    // Keyed on the derived episodes instead of raw progress, so it reuses the list
                    // computed just above.
                    val continueIt = remember(i, lastEpisodes) { continueSeries(i, lastEpisodes) }
                    // Unlike Movies, this catalog always opens on the recents filter, whatever
                    // moviesAct holds.
                    HCatalog<Series>(
                        section = MainTab.Series,
                        unitLabel = tr("séries"),
                        searchPlaceholder = tr("Buscar séries"),
                        index = i,
                        items = i.seriesByRecent,
                        categories = i.seriesCategories,
                        adapter = remember(lastEpisodes) {
                            // associateBy keeps the last element for a repeated key. If two
                            // entries share seriesId 7, the one later in lastEpisodes supplies
                            // that series' fraction.
                            val lastBySeries = lastEpisodes.associateBy { it.seriesId }
                            CatalogAdapter(
                                key = Series::seriesId,
                                name = Series::name,
                                poster = Series::coverUrl,
                                rating = Series::rating,
                                year = Series::year,
                                categoryIds = Series::categoryIds,
                                progress = { s -> lastBySeries[s.seriesId]?.fraction },
                            )
                        },
                        favorites = favs,
                        continueWatching = continueIt,
                        initialFilter = "__recentes__",
                        isFavorite = { s -> favorites.containsKey(Favorite.keyOf(FavoriteKind.Series, s.seriesId)) },
                        onBack = goHome,
                        onSelectSection = selectSection,
                        onOpen = vm::openSeries,
                        onPlay = vm::openSeries, // abrir a série também é a ação de reproduzir
                        onToggleFavorite = { s -> vm.favoritesStore.toggle(FavoriteKind.Series, s.seriesId) },
                    )
                }
            }
        // More já é tratado como Início acima
        MainTab.More -> home()
    }
    // Diálogo de confirmação de saída
    if (confirmExit) {
        // The dialog takes the app's surface colour instead of the Material default container
        // colour.
        val s = FpColors.surface
        // Dismissing by tapping outside or pressing Cancel only clears the flag. Confirming calls
        // exitApp and leaves the flag set.
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            confirmButton = { TextButton(onClick = { actions.exitApp() }) { Text(tr("Sair")) } },
            dismissButton = { TextButton(onClick = { confirmExit = false }) { Text(tr("Cancelar")) } },
            title = { Text(tr("Sair do ValtaVia?")) },
            text = { Text(tr("O app será fechado. Sua lista, favoritos e progresso continuam salvos.")) },
            containerColor = s,
        )
    }
}
