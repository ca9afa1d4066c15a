package com.valtavia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valtavia.app.data.AppSettings
import com.valtavia.app.data.WatchKind
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.data.WatchProgressStore
import com.valtavia.app.i18n.localized
import com.valtavia.core.catalog.Movie
import com.valtavia.core.xtream.ApiResult
import com.valtavia.core.xtream.XtreamClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class AppViewModel : ViewModel() {
    private val settings: AppSettings
    internal val client: XtreamClient
    private val progressStore: WatchProgressStore

    /** Loaded movie detail pages, per stream id. */
    private val _movieDetails = MutableStateFlow<Map<Long, MovieDetailsState>>(emptyMap())
    /** Short-EPG results per live channel stream id. */
    private val _epg = MutableStateFlow<Map<Long, EpgState>>(emptyMap())
    /** Bounds how many EPG requests run at once. */
    private val epgPermits: Semaphore

    /** Top-level destination. */
    private val _tab: MutableStateFlow<MainTab>

    /** Whether the PIN-locked content is unlocked for this session. */
    private val parentalUnlocked = MutableStateFlow(false)

    val uiState: StateFlow<AppUiState>

    /** Checks [pin] against the stored hash; unlocks the session on success. */
    suspend fun unlockParental(pin: String): PinResult {
        // With no stored hash there is no lock, so any PIN succeeds and the session flag is left
        // unchanged.
        val stored = uiState.value.prefs.parentalPinHash ?: return PinResult.Ok
        if(settings.hashPin(pin) != stored) return PinResult.Wrong
        parentalUnlocked.value = true
        return PinResult.Ok
    }

    /** Drops the session unlock. */
    fun lockParental() {
        parentalUnlocked.value = false
    }

    /**
     * Turns the PIN lock off. Requires the current PIN, and locks the
     * session again once the preferences are updated.
     */
    suspend fun disableParental(pin: String): PinResult {
        val stored = uiState.value.prefs.parentalPinHash ?: return PinResult.Ok
        if(settings.hashPin(pin) != stored) return PinResult.Wrong
        settings.updatePrefs { disableParentalLambda0(it) }
        parentalUnlocked.value = false
        return PinResult.Ok
    }

    /** Bottom-bar navigation. */
    fun selectTab(tab: MainTab) {
        _tab.value = tab
    }

    /** Opens a browsing overlay (search, favorites, lists, settings). */
    fun openSearch() { push(Overlay.Search) }
    fun openFavorites() { push(Overlay.Favorites) }
    fun openLists() { push(Overlay.Lists) }
    fun openSettings(section: SettingsSection) { push(Overlay.Settings(section)) }

    /** Refreshes the account, the catalog and the site sync at once. */
    fun refreshAll() {
        refreshAccount(force = true)
        loadCatalog(force = true)
        viewModelScope.launch { syncFromSite() }
    }

    /** Opens a movie's detail page and loads its details. */
    fun openMovie(movie: Movie) {
        push(Overlay.MoviePage(movie))
        loadMovieDetails(movie.streamId)
    }

    /**
     * Fetches (or serves cached) vod-info for one movie. Safe to call from the
     * page itself: re-entering the page is a no-op unless forced.
     */
    fun loadMovieDetails(streamId: Long, force: Boolean = false) {
        val existing = _movieDetails.value[streamId]
        // Failed entries fall through and are fetched again; only Ready and Loading are skipped.
        if (!force && (existing is MovieDetailsState.Ready || existing is MovieDetailsState.Loading)) return
        val creds = credentials() ?: return
        // Marking Loading before launching makes a second call during the fetch return early at
        // the check above.
        _movieDetails.update { it + (streamId to MovieDetailsState.Loading) }
        viewModelScope.launch {
            val next = when (val res = client.fetchVodInfo(creds, streamId)) {
                is ApiResult.Ok -> MovieDetailsState.Ready(res.value)
                is ApiResult.Error -> MovieDetailsState.Failed(res.failure.localized())
            }
            // The result is merged into the latest map, so entries for other ids written meanwhile
            // are kept.
            _movieDetails.update { it + (streamId to next) }
        }
    }

    /**
     * Fetches short-EPG for one channel — cached, deduped, and limited by
     * [epgPermits] so many channels can't fan out into a burst of requests.
     */
    fun requestEpg(streamId: Long) {
        val clock = System.currentTimeMillis()
        when (val existing = _epg.value[streamId]) {
            EpgState.Loading -> return
            is EpgState.Ready -> {
                // Keep the cached guide while a programme is airing or it is
                // younger than 15 minutes.
                val hasCurrent = existing.current(clock / 1000) != null
                // Ready guides stay cached while a programme is airing or for 15 * 60 * 1000 =
                // 900,000 ms after the fetch. current() takes epoch seconds, hence clock / 1000.
                if (hasCurrent || clock - existing.fetchedAtMillis < 15 * 60 * 1000L) return
            }
            EpgState.Unavailable, null -> Unit // nothing usable cached: fetch
        }
        val creds = credentials() ?: return
        // Loading is set before waiting for a permit, so requests queued behind the semaphore
        // still count as in flight and later calls return early.
        _epg.update { it + (streamId to EpgState.Loading) }
        viewModelScope.launch {
            val next = epgPermits.withPermit {
                when (val res = client.fetchShortEpg(creds, streamId)) {
                    is ApiResult.Ok ->
                        if (res.value.isEmpty()) EpgState.Unavailable
                        else EpgState.Ready(res.value, fetchedAtMillis = System.currentTimeMillis())
                    is ApiResult.Error -> EpgState.Unavailable
                }
            }
            _epg.update { it + (streamId to next) }
        }
    }

    /** Single-item removal from the resume rail without a confirm popup. */
    fun removeFromContinue(progress: WatchProgress) {
        when (progress.kind) {
            // A non-numeric movie id removes nothing.
            WatchKind.Movie -> progress.itemId.toLongOrNull()?.let { progressStore.removeFromContinue(it) }
            // Episodes are removed by series, and a missing seriesId removes nothing.
            WatchKind.Episode -> progress.seriesId?.let { progressStore.removeFromContinue(seriesId = it) }
        }
    }
}
