/*
 * Maps the view model's route to a screen and wires every screen's callbacks back to that view
 * model. ValtaViaApp collects the UI state, runs site polling while the lifecycle is started, and
 * passes site messages to the platform; AnimatedContent then cross-fades between routes and
 * routeContent draws each one. On the home route a locked license replaces everything with the
 * lock screen. Otherwise the last entry of the overlay stack is drawn, and a player overlay wins
 * in both layouts. OverlayContent collects the shared stores and flows, and a saveable state
 * holder keeps each home screen's state while overlays cover it.
 */
package com.valtavia.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.LocalPlatformContext
import com.valtavia.app.data.CatalogIndex
import com.valtavia.app.data.CatalogState
import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.data.Favorite
import com.valtavia.app.data.FavoriteKind
import com.valtavia.app.data.LayoutMode
import com.valtavia.app.data.LicenseState
import com.valtavia.app.data.SavedList
import com.valtavia.app.data.WatchKind
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.data.catalogOrNull
import com.valtavia.app.device.DeviceKind
import com.valtavia.app.i18n.AppLanguage
import com.valtavia.app.i18n.I18n
import com.valtavia.app.platform.BackHandler
import com.valtavia.app.platform.LocalPlatformActions
import com.valtavia.app.platform.PlatformActions
import com.valtavia.app.player.Playable
import com.valtavia.app.player.PlayerScreen
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.horizontal.HFavorites
import com.valtavia.app.ui.horizontal.HLists
import com.valtavia.app.ui.horizontal.HMovieDetail
import com.valtavia.app.ui.horizontal.HSeriesDetail
import com.valtavia.app.ui.horizontal.HSettings
import com.valtavia.app.ui.horizontal.HorizontalHome
import com.valtavia.app.ui.horizontal.HorizontalScale
import com.valtavia.app.ui.lists.VListsScreen
import com.valtavia.app.ui.onboarding.LayoutChoiceScreen
import com.valtavia.app.ui.onboarding.ListSetupScreen
import com.valtavia.app.ui.onboarding.TermsScreen
import com.valtavia.app.ui.settings.SettingsActions
import com.valtavia.app.ui.settings.VSettingsScreen
import com.valtavia.app.ui.vertical.FavoritesScreen
import com.valtavia.app.ui.vertical.MovieDetailScreen
import com.valtavia.app.ui.vertical.SearchScreen
import com.valtavia.app.ui.vertical.SeriesDetailScreen
import com.valtavia.app.ui.vertical.VerticalHome
import com.valtavia.app.update.UpdateDialog
import com.valtavia.core.catalog.AdultContent
import com.valtavia.core.catalog.Catalog
import com.valtavia.core.catalog.LiveChannel
import kotlinx.coroutines.flow.FlowCollector

@Composable
@Suppress("LongMethod")
fun ValtaViaApp(vm: AppViewModel) {
    // Kept as a State rather than delegated, so routeContent reads it itself; AnimatedContent
    // targets only the route, so changes to other fields recompose the current screen without a
    // transition.
    val state = vm.uiState.collectAsStateWithLifecycle()

    // Keyed on vm, so a different view model stops polling on the old one (through
    // onStopOrDispose) before starting it on the new one.
    LifecycleStartEffect(vm) {
        startSitePollingOnStart(vm, this)
    }

    // Site messages from the view model are handed to the platform actions.
    val platform = LocalPlatformActions.current
    // Keyed on vm only, so the platform captured at first launch keeps receiving messages even if
    // LocalPlatformActions later provides another value.
    LaunchedEffect(vm) {
        vm.siteMessages.collect(SiteMessageCollector(platform))
    }

    // Switches the screen content by route.
    AnimatedContent(
        targetState = state.value.route,
        transitionSpec = { pageTransition(this) },
        label = "route",
    ) { route ->
        routeContent(vm, platform, state, this, route)
    }
}

/** Hands each site message to the platform, which shows it to the user. */
private class SiteMessageCollector(private val platform: PlatformActions) : FlowCollector<String> {
    /**
     * collect calls emit one value at a time, so messages reach showMessage in the order they were
     * emitted.
     */
    override suspend fun emit(value: String) = platform.showMessage(value)
}

/** The screen of one route. */
@Composable
private fun routeContent(
    vm: AppViewModel,
    platform: PlatformActions,
    state: State<AppUiState>,
    scope: AnimatedContentScope,
    route: Route,
) {
    // Delegating reads state.value inside this composable, so a change to any AppUiState field
    // recomposes the current route's content.
    val uiState by state
    when (route) {
        // While loading, only the background is drawn, with no content in it.
        Route.Loading -> FpBackground {}

        Route.LayoutChoice -> {
            // « ← Retour » n’apparaît qu’en changement de mode depuis l’accueil,
            // pas au premier démarrage.
            if (uiState.changingLayout) {
                BackHandler { vm.cancelLayoutPicker() }
            }
            LayoutChoiceScreen(
                current = uiState.layoutMode,
                isChangingLater = uiState.changingLayout,
                onChoose = vm::chooseLayout,
                onCancel = vm::cancelLayoutPicker,
            )
        }

        // The only way forward from this screen is to accept, and it registers no back handling.
        Route.Terms -> TermsScreen(onAccept = vm::acceptTerms)

        Route.ListSetup -> {
            // Collected only while this branch is in composition.
            val setupState = vm.listSetup.collectAsStateWithLifecycle()
            val setup by setupState
            val form = uiState.listForm
            // « Retour » n’est géré qu’en mode formulaire (ajout/édition) ;
            // au premier démarrage (pas de formulaire) Retour n’a pas d’objet.
            if (form != null) BackHandler { vm.cancelListForm() }
            // editing is the list carried by ListForm.Edit, and startWithCode is true only for
            // ListForm.Add with withCode. For example, form = null gives editing = null,
            // startWithCode = false and onCancel = null.
            ListSetupScreen(
                state = setup,
                onConnect = vm::connect,
                onConnectWithCode = vm::connectWithCode,
                onEdited = { clearListErrorsIfAny(vm, setupState) },
                codeAvailable = vm.accessCodeAvailable,
                onCancel = if (form != null) vm::cancelListForm else null,
                editing = (form as? ListForm.Edit)?.list,
                startWithCode = (form as? ListForm.Add)?.withCode ?: false,
                siteUrl = vm.siteUrl,
                deviceIdentity = vm.deviceIdentity.collectAsStateWithLifecycle().value,
            )
        }

        Route.Home -> {
            val license by vm.license.collectAsStateWithLifecycle()
            // Every license state other than Locked falls through to the normal home.
            val locked = license as? LicenseState.Locked
            if (locked != null) {
                // Licence verrouillée : écran de blocage à la place de l’accueil.
                val identity by vm.deviceIdentity.collectAsStateWithLifecycle()
                LockedScreen(
                    state = locked,
                    identity = identity,
                    siteUrl = vm.siteUrl,
                    codeAvailable = vm.accessCodeAvailable,
                    onCheck = vm::checkLicense,
                    onUseCode = vm::startAddListWithCode,
                    onExit = platform::exitApp,
                )
            } else {
            // Overlays form a stack, and only its last entry is drawn.
            val overlays by vm.overlays.collectAsStateWithLifecycle()
            // Préserve l’état (positions de défilement) des écrans de l’accueil
            val saveable = rememberSaveableStateHolder()

            // Keyed on savedList like the effect below, so switching the active list also rechecks
            // the license. If that check turns the license Locked, this branch leaves composition
            // and both effects are cancelled.
            LaunchedEffect(uiState.savedList) { vm.checkLicense() }

            // Runs each time this branch enters the composition (that includes returning from the
            // locked screen, not only app start) and when the active list changes: the account is
            // checked and the catalog loads, from the disk cache first.
            LaunchedEffect(uiState.savedList) { vm.refreshAccount(); vm.loadCatalog() }

            // Modale « mise à jour disponible / installation » — commune aux deux modes.
            UpdateDialog(vm.updater)

            // A null layout mode, for example before one has been chosen, falls back to
            // Horizontal.
            val layout = uiState.layoutMode ?: LayoutMode.Horizontal
            // Null when the stack is empty, which shows the home screen.
            val currentOverlay = overlays.lastOrNull()

            // ====================================================================
            // ROUTAGE STRICT : Le Player a la priorité totale sur toute l'interface
            // ====================================================================
            if (currentOverlay is Overlay.Player) {
                // The player is drawn outside HorizontalScale, so in horizontal mode it is not
                // wrapped by that scaling; while it plays, no home screen is composed.
                OverlayContent(vm, currentOverlay, layout)
            } else if (layout == LayoutMode.Vertical) {
                // Verticale : Home ou Overlays (sauf Player traité au-dessus)
                if (currentOverlay != null) {
                    OverlayContent(vm, currentOverlay, layout)
                } else {
                    // When an overlay covers the home, this provider leaves composition and the
                    // holder keeps its saved state under this key. That state is restored when the
                    // stack empties again.
                    saveable.SaveableStateProvider("vertical-home") {
                        VerticalHome(vm)
                    }
                }
            } else {
                // Every horizontal screen except the player, including the other overlays, is
                // drawn inside HorizontalScale.
                HorizontalScale {
                    Box(Modifier.fillMaxSize()) {
                        // The home screen and every overlay but the player, which is handled above.
                        homeContent(currentOverlay, vm, layout, saveable)
                    }
                }
            }
            }
        }
    }
}

// Desenha a tela do overlay atual e liga os seus callbacks ao view model.
@Composable
private fun OverlayContent(vm: AppViewModel, overlay: Overlay, layout: LayoutMode) {
    // All five flows are collected whatever the overlay type, so a change in any of them
    // recomposes the overlay being shown.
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
            // Read on each recomposition, not observed. A null result leaves the player at once.
            val creds = vm.credentials()
            val epgByStream by vm.epg.collectAsStateWithLifecycle()
            if (creds == null) {
                // Sem credenciais não há como tocar: sai do player.
                LaunchedEffect(Unit) { vm.back() }
            } else {
                // The key is constant, so a change of playable alone keeps the same PlayerScreen
                // composition rather than creating a new one.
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
            // The name comes from the first index category whose id is in the movie's categoryIds,
            // in the index's order. For example, categoryIds [7, 12] with 12 listed before 7 in
            // the index gives category 12's name. It is null if the index is not loaded or nothing
            // matches.
            val catName = idx?.movieCategories
                ?.firstOrNull { movie.categoryIds.contains(it.category.id) }?.category?.name
            val isFav = favorites.containsKey(Favorite.keyOf(FavoriteKind.Movie, movie.streamId))
            // Progress is keyed by kind plus the id as a string; null means no saved position for
            // this movie.
            val resume = progress[WatchProgress.keyOf(WatchKind.Movie, movie.streamId.toString())]
            // remember keyed on vm and movie keeps these lambdas stable across recompositions, and
            // they change only when another movie is opened.
            val toggleFav = remember(vm, movie) { { vm.favoritesStore.toggle(FavoriteKind.Movie, movie.streamId) } }
            val playMovie = remember(vm, movie) { { vm.play(Playable.Film(movie)) } }
            val removeContinue = remember(vm, movie) { { vm.progressStore.removeFromContinue(movieId = movie.streamId) } }
            // Null until the details for this stream id appear in the map.
            val detail = detailsMap[movie.streamId]
            if (horizontal) {
                HMovieDetail(movie, detail, resume, catName, isFav, vm::back, toggleFav, playMovie, removeContinue)
            } else {
                MovieDetailScreen(
                    movie = movie, state = detail, progress = resume, categoryName = catName,
                    favorite = isFav, onBack = vm::back, onToggleFavorite = toggleFav, onPlay = playMovie,
                    onRemoveContinue = removeContinue,
                )
            }
        }
        is Overlay.SeriesPage -> {
            val detailsMap by vm.seriesDetails.collectAsStateWithLifecycle()
            val series = overlay.series
            val idx = catalogIndex
            val isFav = favorites.containsKey(Favorite.keyOf(FavoriteKind.Series, series.seriesId))
            val toggleFav = remember(vm, series) { { vm.favoritesStore.toggle(FavoriteKind.Series, series.seriesId) } }
            // Retry reloads this series' details with force = true.
            val retrySeries = remember(vm, series) { { vm.loadSeriesDetails(series.seriesId, force = true) } }
            val removeContinue = remember(vm, series) { { vm.progressStore.removeFromContinue(seriesId = series.seriesId) } }
            if (horizontal) {
                // The category name is resolved only for the horizontal screen; the vertical one
                // takes no category.
                val catName = idx?.seriesCategories?.firstOrNull { series.categoryIds.contains(it.category.id) }?.category?.name
                // The whole progress map is passed here, unlike the movie page, which passes a
                // single entry.
                HSeriesDetail(series, detailsMap[series.seriesId], progress, isFav, catName, vm::back, retrySeries, toggleFav, vm::play, removeContinue)
            } else {
                SeriesDetailScreen(series, detailsMap[series.seriesId], progress, isFav, vm::back, retrySeries, toggleFav, vm::play, removeContinue)
            }
        }
        Overlay.Search -> {
            val idx = catalogIndex
            // Search needs the catalog index, and until it loads only the background is shown.
            if (idx == null) FpBackground { /* carregando */ } else SearchScreen(
                index = idx, onBack = vm::back,
                onPlayChannel = { playLiveChannel(vm, it) }, onOpenMovie = vm::openMovie, onOpenSeries = vm::openSeries,
            )
        }
        Overlay.Favorites -> {
            val idx = catalogIndex
            // Both favorites screens need the index, and until it loads only an empty background
            // is shown.
            if (idx == null) FpBackground { } else if (horizontal) HFavorites(
                index = idx, favorites = favorites, onBack = vm::back,
                onPlayChannel = { playLiveChannel(vm, it) },
                onOpenMovie = vm::openMovie, onOpenSeries = vm::openSeries,
            ) else FavoritesScreen(
                index = idx, favorites = favorites, onBack = vm::back,
                onPlayChannel = { playLiveChannel(vm, it) },
                onOpenMovie = vm::openMovie, onOpenSeries = vm::openSeries,
            )
        }
        Overlay.Lists -> {
            val identityOverlay by vm.deviceIdentity.collectAsStateWithLifecycle()
            // The device panel waits for a list sent by the site, so the site polling is fast while it
            // shows (list setup is fast already).
            if (vm.siteUrl != null) DisposableEffect(vm) { siteWaitingEffect(vm, this) }
            if (horizontal) HLists(
                lists = ui.lists, active = ui.savedList, account = accountInfo, identity = identityOverlay,
                onBack = vm::back, onActivate = { activateSavedList(vm, it) },
                onRename = { sl, acc -> renameSavedList(vm, sl, acc) }, onDelete = vm::deleteList,
                onEdit = vm::startEditList, onAddList = vm::startAddList,
                onRefresh = vm::refreshAll,
                onAddWithCode = if (vm.accessCodeAvailable) vm::startAddListWithCode else null,
                siteUrl = vm.siteUrl,
            ) else VListsScreen(
                lists = ui.lists, active = ui.savedList, onBack = vm::back,
                onOpen = { activateSavedList(vm, it) },
                onSave = { sl, acc -> renameSavedList(vm, sl, acc) }, onDelete = vm::deleteList,
                onEdit = vm::startEditList, onAdd = vm::startAddList,
            )
        }
        is Overlay.Settings -> {
            val identityOverlay by vm.deviceIdentity.collectAsStateWithLifecycle()
            val catalogOverlay by vm.catalog.collectAsStateWithLifecycle()
            val context = LocalPlatformContext.current
            // Categorias adultas do catálogo atual; recalculadas só quando o catálogo muda.
            val catalogRealOverlay: Catalog? = catalogOverlay.catalogOrNull
            // Names from live, movie and series categories are merged, filtered by
            // AdultContent.isAdultCategory and deduplicated by name. For example, a live category
            // and a movie category that share one adult name give one entry. With no catalog
            // loaded, the list is empty.
            val adultCategories = remember(catalogRealOverlay) {
                catalogRealOverlay
                    ?.let { c -> (c.live.categories + c.movies.categories + c.series.categories)
                        .filter { AdultContent.isAdultCategory(it.name) }
                        .map { it.name }
                        .distinct() }
                    ?: emptyList<String>()
            }
            val language = I18n.language
            // remember with no keys keeps one lambda for as long as this branch stays composed.
            val onLanguage = remember { { l: AppLanguage -> setAppLanguage(l) } }
            // The license flow is collected, and a label produced, only when a site URL exists;
            // otherwise the license is null.
            val licenseText = if (vm.siteUrl != null) licenseLabel(vm.license.collectAsStateWithLifecycle().value) else null
            // SettingsActions is rebuilt on each recomposition, while the callbacks inside it are
            // remembered so they keep their identity.
            val settingsActions = SettingsActions(
                account = accountInfo, list = ui.savedList,
                identity = identityOverlay, siteUrl = vm.siteUrl,
                checkUpdate = if (vm.updater.available) remember(vm) { { vm.updater.check(manual = true) } } else null,
                prefs = ui.prefs, layoutMode = layout, catalog = catalogOverlay, parentalUnlocked = ui.parentalUnlocked, adultCategories = adultCategories,
                updatePrefs = remember(vm) { vm::updatePrefs },
                changeLayout = if (vm.deviceKind.horizontalOnly) null else remember(vm) { vm::openLayoutPicker },
                deviceKind = vm.deviceKind, versionName = vm.updater.currentVersion,
                clearImageCache = remember(context) { {
                    // Limpa o cache de imagens em memória e em disco.
                    coil3.SingletonImageLoader.get(context).let { il ->
                        il.memoryCache?.clear()
                        // Both caches are nullable, and a missing cache is simply skipped.
                        il.diskCache?.clear()
                    }
                } },
                refreshCatalog = remember(vm) { { vm.loadCatalog(force = true) } },
                setPin = remember(vm) { vm::setParentalPin }, unlock = remember(vm) { vm::unlockParental },
                lock = remember(vm) { vm::lockParental }, disableParental = remember(vm) { vm::disableParental },
                language = language, setLanguage = onLanguage,
                license = licenseText,
            )
            // Both settings screens receive the same actions and open at the section carried by
            // the overlay.
            if (horizontal) HSettings(
                initial = overlay.section, actions = settingsActions,
                onBack = vm::back,
            ) else VSettingsScreen(
                initial = overlay.section, actions = settingsActions,
                onBack = vm::back,
            )
        }
    }
}

/**
 * True when at least one of the five error fields is non-null; false when all are null.
 */
private fun hasErrors(setup: ListSetupState): Boolean =
    setup.serverError != null ||
        setup.codeError != null ||
        setup.usernameError != null ||
        setup.passwordError != null ||
        setup.generalError != null

/**
 * Reads the value at call time, so a callback holding the State sees the latest setup rather than
 * the value from when it was composed.
 */
private fun setupStateOf(
    state: State<ListSetupState>,
): ListSetupState = state.value

private fun licenseStateOf(
    state: State<LicenseState>,
): LicenseState = state.value

private fun overlaysOf(
    state: State<List<Overlay>>,
): List<Overlay> = state.value

private fun appUiStateOf(
    state: State<AppUiState>,
): AppUiState = state.value

private fun overlayProgressOf(
    state: State<Map<String, WatchProgress>>,
): Map<String, WatchProgress> = state.value

private fun overlayFavoritesOf(
    state: State<Map<String, Favorite>>,
): Map<String, Favorite> = state.value

private fun overlayIndexOf(
    state: State<CatalogIndex>,
) = state.value

private fun overlayAccountOf(
    state: State<AccountState>,
) = state.value

private fun overlayUiStateOf(
    state: State<AppUiState>,
) = state.value

private fun overlayMovieDetailsOf(
    state: State<Map<Long, MovieDetailsState>>,
) = state.value

private fun overlaySeriesDetailsOf(
    state: State<Map<Long, SeriesDetailsState>>,
) = state.value

private fun overlayIdentity(
    state: State<DeviceIdentity>,
) = state.value

private fun overlayIdentityState(
    state: State<DeviceIdentity>,
) = state.value

private fun overlayCatalogOf(
    state: State<CatalogState>,
) = state.value

private fun overlayEpgOf(
    state: State<Map<Long, EpgState>>,
) = state.value

// Starts site polling while the lifecycle is started; stops it again on stop or dispose.
private fun startSitePollingOnStart(
    vm: AppViewModel,
    scope: LifecycleStartStopEffectScope,
): LifecycleStopOrDisposeEffectResult {
    vm.startSitePolling()
    // LifecycleStartEffect reruns on each ON_START, so polling stops at every stop and starts
    // again at the next start.
    return scope.onStopOrDispose { vm.stopSitePolling() }
}

/**
 * Every route change cross-fades: the new screen fades in while the old one fades out, the same in
 * every direction.
 */
@Suppress("UNUSED_PARAMETER")
private fun pageTransition(
    scope: AnimatedContentTransitionScope<*>,
): ContentTransform = fadeIn().togetherWith(fadeOut())

/**
 * Called from the setup screen's edit callback. It reads the State only when called.
 */
private fun clearListErrorsIfAny(
    vm: AppViewModel,
    setup: State<ListSetupState>,
) {
    // With no error set, nothing is sent to the view model.
    if (hasErrors(setupStateOf(setup))) {
        vm.clearListErrors()
    }
}

@Composable
private fun verticalHomeContent(vm: AppViewModel) {
    VerticalHome(vm)
}

@Composable
private fun horizontalHomeContent(vm: AppViewModel) {
    // Drawn by homeContent inside the horizontal-home saveable provider.
    HorizontalHome(vm)
}

@Composable
private fun homeContent(
    top: Overlay?,
    vm: AppViewModel,
    layout: LayoutMode,
    saveable: SaveableStateHolder,
) {
    // In horizontal mode the top overlay replaces the home inside the scaled box. A player never
    // reaches this point, because routeContent handles it first.
    if (top != null) {
        OverlayContent(vm, top, layout)
    } else {
        // This key differs from the vertical home's key, so the two layouts keep separate saved
        // state in the same holder.
        saveable.SaveableStateProvider("horizontal-home") {
            horizontalHomeContent(vm)
        }
    }
}

@Composable
private fun recomposeValtaViaApp(vm: AppViewModel) {
    ValtaViaApp(vm = vm)
}

private fun playLiveChannel(vm: AppViewModel, channel: LiveChannel) {
    // Wraps the channel as a live playable, which goes through the same play path as films and
    // episodes.
    vm.play(Playable.Live(channel))
}

// Marks the site as waiting while the effect is active and clears it on dispose.
private fun siteWaitingEffect(vm: AppViewModel, scope: DisposableEffectScope): DisposableEffectResult {
    vm.setSiteWaiting(true)
    // Runs when the Lists overlay leaves composition or siteUrl becomes null.
    return scope.onDispose {
        vm.setSiteWaiting(false)
    }
}

private fun activateSavedList(vm: AppViewModel, list: SavedList) {
    // The list is activated by its id; none of its other fields are used.
    vm.activateList(list.id)
}

private fun renameSavedList(vm: AppViewModel, list: SavedList, name: String) {
    // Renames by the list's id together with the new name.
    vm.renameList(list.id, name)
}

private fun setAppLanguage(language: AppLanguage) {
    // Sets the language on the shared I18n object, so it affects the whole app and not only the
    // settings screen.
    I18n.set(language)
}

@Composable
private fun recomposeOverlayContent(vm: AppViewModel, overlay: Overlay, layout: LayoutMode) {
    OverlayContent(vm = vm, overlay = overlay, layout = layout)
}
