package com.valtavia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valtavia.app.data.CatalogIndex
import com.valtavia.app.data.CatalogRepository
import com.valtavia.app.data.WatchKind
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.i18n.localized
import com.valtavia.app.player.Playable
import com.valtavia.core.catalog.Series
import com.valtavia.core.catalog.SeriesDetails
import com.valtavia.core.xtream.ApiResult
import com.valtavia.core.xtream.XtreamClient
import com.valtavia.core.xtream.XtreamCredentials
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class AppViewModel(
    internal val client: XtreamClient,
    private val catalogRepository: CatalogRepository,
) : ViewModel() {

    private val _overlays = MutableStateFlow<List<Overlay>>(emptyList())
    private val _seriesDetails = MutableStateFlow<Map<Long, SeriesDetailsState>>(emptyMap())
    private val _uiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    // Rebuilt only when a different catalog instance arrives.
    private val catalogIndex: StateFlow<CatalogIndex?> = catalogRepository.catalog
        .distinctUntilChanged { a, b -> a === b }
        .map { CatalogIndex(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // --- Navigation -----------------------------------------------------------------------
    fun resume(progress: WatchProgress) {
        // Before the catalog has loaded, resuming does nothing.
        val index = catalogIndex.value ?: return
        when (progress.kind) {
            WatchKind.Movie -> {
                // A non-numeric item id finds no movie, so nothing plays.
                val movie = index.moviesById[progress.itemId.toLongOrNull()] ?: return
                play(Playable.Film(movie))
            }
            WatchKind.Episode -> {
                val seriesId = progress.seriesId ?: return
                val series = index.seriesById[seriesId] ?: return
                // An episode needs its series details, which may have to be fetched first.
                viewModelScope.launch {
                    val details = seriesDetailsOrFetch(series.seriesId)
                    // If the details can't be fetched, or the episode is no longer listed, the
                    // series page opens instead of playback.
                    if (details == null) { openSeries(series); return@launch }
                    val episode = details.allEpisodes.firstOrNull { it.id == progress.itemId }
                    if (episode == null) { openSeries(series); return@launch }
                    play(Playable.SeriesEpisode(series, details, episode))
                }
            }
        }
    }

    /** Series details from the loaded cache, or a direct fetch that is cached on success. */
    private suspend fun seriesDetailsOrFetch(seriesId: Long): SeriesDetails? {
        (_seriesDetails.value[seriesId] as? SeriesDetailsState.Ready)?.let { return it.details }
        // With no saved list or an unparsable server URL there is nothing to fetch, so the series
        // page opens instead.
        val credentials = credentials() ?: return null
        return when (val result = client.fetchSeriesInfo(credentials, seriesId)) {
            is ApiResult.Ok -> result.value.also {
                // Caching the result lets a later openSeries reuse it without fetching again.
                _seriesDetails.update { map -> map + (seriesId to SeriesDetailsState.Ready(it)) }
            }
            is ApiResult.Error -> null
        }
    }

    fun openSeries(series: Series) {
        push(Overlay.SeriesPage(series))
        loadSeriesDetails(series.seriesId)
    }

    /** Start playback. An open player on top of the stack is replaced instead of stacked. */
    fun play(playable: Playable) {
        _overlays.update { stack ->
            if (stack.lastOrNull() is Overlay.Player) {
                stack.dropLast(1) + Overlay.Player(playable)
            } else {
                stack + Overlay.Player(playable)
            }
        }
    }

    /**
     * On an empty stack this leaves it empty.
     */
    fun back() { _overlays.update { it.dropLast(1) } }

    private fun push(overlay: Overlay) { _overlays.update { it + overlay } }
    // --- Loading --------------------------------------------------------------------------
    fun credentials(): XtreamCredentials? {
        val list = uiState.value.savedList ?: return null
        // A server URL that doesn't parse yields null, and callers then skip loading.
        val url = list.serverUrl.toHttpUrlOrNull() ?: return null
        return XtreamCredentials(url, list.username, list.password)
    }

    fun loadSeriesDetails(seriesId: Long, force: Boolean = false) {
        val current = _seriesDetails.value[seriesId]
        // Loaded or in-flight entries are skipped unless forced. A Failed entry is retried.
        if (!force && (current is SeriesDetailsState.Ready || current is SeriesDetailsState.Loading)) return
        val credentials = credentials() ?: return
        // Marking Loading before the launch makes a second call that arrives before the fetch
        // returns skip the duplicate request.
        _seriesDetails.update { it + (seriesId to SeriesDetailsState.Loading) }
        viewModelScope.launch {
            val result = client.fetchSeriesInfo(credentials, seriesId)
            val state = when (result) {
                is ApiResult.Ok -> SeriesDetailsState.Ready(result.value)
                is ApiResult.Error -> SeriesDetailsState.Failed(result.failure.localized())
            }
            // The result replaces whatever state this series has at that moment.
            _seriesDetails.update { it + (seriesId to state) }
        }
    }

    fun loadCatalog(force: Boolean = false) {
        val list = uiState.value.savedList ?: return
        // The preference is read when this is called, not when the load runs.
        val autoRefresh = uiState.value.prefs.autoRefreshCatalog
        viewModelScope.launch {
            catalogRepository.load(list, force, autoRefresh)
        }
    }

    companion object
}
