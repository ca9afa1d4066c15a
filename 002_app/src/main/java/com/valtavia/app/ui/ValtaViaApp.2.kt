package com.valtavia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.LocalPlatformContext
import com.valtavia.app.data.Favorite
import com.valtavia.app.data.FavoriteKind
import com.valtavia.app.data.LayoutMode
import com.valtavia.app.data.WatchKind
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.data.getCatalogOrNull
import com.valtavia.app.device.DeviceKind
import com.valtavia.app.i18n.AppLanguage
import com.valtavia.app.i18n.I18n
import com.valtavia.app.platform.BackHandler
import com.valtavia.app.player.Playable
import com.valtavia.app.player.PlayerScreen
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.horizontal.HFavorites
import com.valtavia.app.ui.horizontal.HLists
import com.valtavia.app.ui.horizontal.HMovieDetail
import com.valtavia.app.ui.horizontal.HSeriesDetail
import com.valtavia.app.ui.horizontal.HSettings
import com.valtavia.app.ui.lists.VListsScreen
import com.valtavia.app.ui.settings.SettingsActions
import com.valtavia.app.ui.settings.VSettingsScreen
import com.valtavia.app.ui.vertical.FavoritesScreen
import com.valtavia.app.ui.vertical.MovieDetailScreen
import com.valtavia.app.ui.vertical.SearchScreen
import com.valtavia.app.ui.vertical.SeriesDetailScreen
import com.valtavia.core.catalog.AdultContent
import com.valtavia.core.catalog.Catalog

// Desenha a tela do overlay atual e liga os seus callbacks ao view model.
@Composable
private fun OverlayContent(vm: AppViewModel, overlay: Overlay, layout: LayoutMode) {
    // These flows are collected up front so every overlay branch reads the same snapshot.
    // Collection pauses while the lifecycle is below STARTED.
    val progress by vm.progressStore.items.collectAsStateWithLifecycle()
    val favorites by vm.favoritesStore.items.collectAsStateWithLifecycle()
    val catalogIndex by vm.catalogIndex.collectAsStateWithLifecycle()
    val accountInfo by vm.account.collectAsStateWithLifecycle()
    val ui by vm.uiState.collectAsStateWithLifecycle()

    val horizontal = layout == LayoutMode.Horizontal

    // Back do overlay; o player trata o seu próprio back.
    if (overlay !is Overlay.Player) BackHandler(onBack = vm::back)

    when (overlay) {
        is Overlay.Player -> {
            val creds = vm.credentials()
            val epgByStream by vm.epg.collectAsStateWithLifecycle()
            if (creds == null) {
                // Sem credenciais não há como tocar: sai do player.
                LaunchedEffect(Unit) { vm.back() }
            } else {
                // The key is a constant, so switching channel through onSwitchChannel only changes
                // the playable passed in; the key itself never forces the player's remembered
                // state to reset.
                key("player") {
                    PlayerScreen(
                        playable = overlay.playable,
                        credentials = creds,
                        progressStore = vm.progressStore,
                        scaleStore = vm.scaleStore,
                        volumeStore = vm.volumeStore,
                        epgByStream = epgByStream,
                        onRequestEpg = vm::requestEpg,
                        prefs = ui.prefs,
                        remoteNav = vm.deviceKind == DeviceKind.Tv,
                        onSwitchChannel = vm::play,
                        onExit = vm::back,
                    )
                }
            }
        }
        is Overlay.MoviePage -> {
            val detailsMap by vm.movieDetails.collectAsStateWithLifecycle()
            val movie = overlay.movie
            // Relaciona o filme à categoria a partir do índice.
            val idx = catalogIndex
            // Takes the first index category whose id is among the movie's categoryIds. This is
            // null while the index is not loaded or when nothing matches.
            val catName = idx?.movieCategories
                ?.firstOrNull { movie.categoryIds.contains(it.category.id) }?.category?.name
            val isFav = favorites.containsKey(Favorite.keyOf(FavoriteKind.Movie, movie.streamId))
            // Progress keys use the stream id as a string. Null means there is nothing to resume.
            val resume = progress[WatchProgress.keyOf(WatchKind.Movie, movie.streamId.toString())]
            // Keyed on vm and movie, so the lambda keeps its identity across recompositions and
            // never captures a previous movie.
            val toggleFav = remember(vm, movie) { { vm.favoritesStore.toggle(FavoriteKind.Movie, movie.streamId) } }
            val playMovie = remember(vm, movie) { { vm.play(Playable.Film(movie)) } }
            val removeContinue = remember(vm, movie) { { vm.progressStore.removeFromContinue(movieStreamId = movie.streamId) } }
            val detail = detailsMap[movie.streamId]
            if (horizontal) {
                HMovieDetail(movie, detail, resume, catName, isFav, vm::back, toggleFav, playMovie, removeContinue)
            } else {
                MovieDetailScreen(
                    movie = movie, detail = detail, resume = resume, categoryName = catName,
                    isFavorite = isFav, onBack = vm::back, onToggleFavorite = toggleFav, onPlay = playMovie,
                    onRemoveFromContinue = removeContinue,
                )
            }
        }
        is Overlay.SeriesPage -> {
            val detailsMap by vm.seriesDetails.collectAsStateWithLifecycle()
            val series = overlay.series
            val idx = catalogIndex
            val isFav = favorites.containsKey(Favorite.keyOf(FavoriteKind.Series, series.seriesId))
            val toggleFav = remember(vm, series) { { vm.favoritesStore.toggle(FavoriteKind.Series, series.seriesId) } }
            // Retry forces a reload even when details for this series are already held.
            val retrySeries = remember(vm, series) { { vm.loadSeriesDetails(series.seriesId, force = true) } }
            val removeContinue = remember(vm, series) { { vm.progressStore.removeFromContinue(seriesId = series.seriesId) } }
            if (horizontal) {
                // Only the horizontal screen takes a category name, so the lookup is skipped in
                // vertical layout.
                val catName = idx?.seriesCategories?.firstOrNull { series.categoryIds.contains(it.category.id) }?.category?.name
                HSeriesDetail(series, detailsMap[series.seriesId], progress, isFav, catName, vm::back, retrySeries, toggleFav, vm::play, removeContinue)
            } else {
                SeriesDetailScreen(series, detailsMap[series.seriesId], progress, isFav, vm::back, retrySeries, toggleFav, vm::play, removeContinue)
            }
        }
        Overlay.Search -> {
            val idx = catalogIndex
            // Search needs the index, so only the background is drawn until it loads.
            if (idx == null) FpBackground { /* carregando */ } else SearchScreen(
                index = idx, onBack = vm::back,
                onPlayLive = { openLiveChannel(vm, it) }, onOpenMovie = vm::openMovie, onOpenSeries = vm::openSeries,
            )
        }
        Overlay.Favorites -> {
            val idx = catalogIndex
            if (idx == null) FpBackground { } else if (horizontal) HFavorites(
                index = idx, favorites = favorites, onBack = vm::back,
                onPlayLive = { openLiveChannel(vm, it) },
                onOpenMovie = vm::openMovie, onOpenSeries = vm::openSeries,
            ) else FavoritesScreen(
                index = idx, favorites = favorites, onBack = vm::back,
                onPlayLive = { openLiveChannel(vm, it) },
                onOpenMovie = vm::openMovie, onOpenSeries = vm::openSeries,
            )
        }
        Overlay.Lists -> {
            val identityOverlay by vm.deviceIdentity.collectAsStateWithLifecycle()
            // The action bar is shown only while the Lists overlay is composed. onDispose hides it
            // again when another overlay replaces this one.
            DisposableEffect(Unit) {
                vm.setActionBarVisible(true)
                onDispose { vm.setActionBarVisible(false) }
            }
            if (horizontal) HLists(
                lists = ui.lists, incompleteSavedList = ui.savedList, account = accountInfo, identity = identityOverlay,
                onBack = vm::back, onOpen = { openSavedList(vm, it) },
                onSave = { sl, acc -> renameSavedList(vm, sl, acc) }, onDelete = vm::deleteList,
                onEdit = vm::startEditList, onAdd = vm::startAddList,
                onRefresh = vm::refreshAll,
                onGetByCode = if (vm.accessCodeAvailable) vm::startAddListWithCode else null,
                siteBase = vm.siteUrl,
            ) else VListsScreen(
                lists = ui.lists, incompleteSavedList = ui.savedList, onBack = vm::back,
                onOpen = { openSavedList(vm, it) },
                onSave = { sl, acc -> renameSavedList(vm, sl, acc) }, onDelete = vm::deleteList,
                onEdit = vm::startEditList, onAdd = vm::startAddList,
            )
        }
        is Overlay.Settings -> {
            val identityOverlay by vm.deviceIdentity.collectAsStateWithLifecycle()
            val catalogOverlay by vm.catalog.collectAsStateWithLifecycle()
            val context = LocalPlatformContext.current
            // Categorias adultas do catálogo atual; recalculadas só quando o catálogo muda.
            val catalogRealOverlay: Catalog? = catalogOverlay.getCatalogOrNull()
            // Keyed on the catalog, so the filter runs again only when a different catalog
            // arrives. distinct() merges names shared across live, movies and series; an "Adult"
            // category in both live and movies gives one entry. This is an empty list until a
            // catalog is loaded.
            val adultCategories = remember(catalogRealOverlay) {
                catalogRealOverlay
                    ?.let { c -> (c.live.categories + c.movies.categories + c.series.categories)
                        .filter { AdultContent.isAdultCategory(it.name) }
                        .map { it.name }
                        .distinct() }
                    ?: emptyList<String>()
            }
            val language = I18n.language
            // Remembered without keys, so the same language callback lives for as long as this
            // branch stays composed.
            val onLanguage = remember { { l: AppLanguage -> languageChanged(l) } }
            // The license is collected and labelled only when a site URL exists; otherwise
            // licenseText is null.
            val licenseText = if (vm.siteUrl != null) licenseLabel(vm.license.collectAsStateWithLifecycle().value) else null
            val settingsActions = SettingsActions(
                account = accountInfo, incompleteSavedList = ui.savedList,
                identity = identityOverlay, siteBase = vm.siteUrl,
                onCheckUpdate = if (vm.updater.available) remember(vm) { { vm.updater.check(userInitiated = true) } } else null,
                prefs = ui.prefs, layout = layout, catalog = catalogOverlay, parentalUnlocked = ui.parentalUnlocked, adultCategories = adultCategories,
                onPrefs = remember(vm) { vm::updatePrefs },
                onResetLayout = if (vm.deviceKind.horizontalOnly) null else remember(vm) { vm::openLayoutPicker },
                deviceKind = vm.deviceKind, appVersion = vm.updater.currentVersion,
                onClearCache = remember(context) { {
                    // Limpa o cache de imagens em memória e em disco.
                    coil3.SingletonImageLoader.get(context).let { il ->
                        il.memoryCache?.clear()
                        il.diskCache?.clear()
                    }
                } },
                onRefreshCatalog = remember(vm) { { vm.loadCatalog(forceRefresh = true) } },
                onSetParentalPin = remember(vm) { vm::setParentalPin }, onUnlockParental = remember(vm) { vm::unlockParental },
                onLockParental = remember(vm) { vm::lockParental }, onDisableParental = remember(vm) { vm::disableParental },
                language = language, onLanguage = onLanguage,
                license = licenseText,
            )
            if (horizontal) HSettings(
                section = overlay.section, a = settingsActions,
                onBack = vm::back,
            ) else VSettingsScreen(
                section = overlay.section, a = settingsActions,
                onBack = vm::back,
            )
        }
    }
}
