package com.valtavia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valtavia.app.data.AppSettings
import com.valtavia.app.data.CatalogIndex
import com.valtavia.app.data.CatalogRepository
import com.valtavia.app.data.CatalogState
import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.data.FavoritesStore
import com.valtavia.app.data.LayoutMode
import com.valtavia.app.data.LicenseState
import com.valtavia.app.data.LicenseStore
import com.valtavia.app.data.SavedList
import com.valtavia.app.data.WatchProgressStore
import com.valtavia.app.device.DeviceKind
import com.valtavia.app.platform.Platform
import com.valtavia.app.player.VideoScaleStore
import com.valtavia.app.player.VolumeStore
import com.valtavia.app.update.AppUpdater
import com.valtavia.core.partner.AccessCodeClient
import com.valtavia.core.partner.DeviceLinkClient
import com.valtavia.core.xtream.XtreamClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class AppViewModel(private val platform: Platform) : ViewModel() {

    private val settings = AppSettings(platform.dataStore, platform.secrets, platform.hardwareId)
    internal val client = XtreamClient()

    private val catalogRepository = CatalogRepository(platform.filesDir, client)

    /**
     * Null when the configured access API is not a valid HTTP or HTTPS URL, which hides access
     * codes.
     */
    private val accessCodes = platform.config.accessApi.toHttpUrlOrNull()?.let { AccessCodeClient(it) }

    /**
     * Built from the same URL as `accessCodes`, so both clients exist together or neither does.
     */
    private val siteLink = platform.config.accessApi.toHttpUrlOrNull()?.let { DeviceLinkClient(it) }

    /**
     * Null unless the link client exists and a non-blank site URL is configured.
     */
    val siteUrl: String? = platform.config.siteUrl.takeIf { siteLink != null && it.isNotBlank() }
    val accessCodeAvailable: Boolean get() = accessCodes != null

    /**
     * Tied to `viewModelScope`, so update work stops when this view model is cleared.
     */
    val updater: AppUpdater =
        AppUpdater(platform.config, platform.cacheDir, platform.updateInstaller, viewModelScope)

    // ── Site link state ──────────────────────────────────────────────────────────
    private val _siteMessages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * With no replay, messages emitted while nothing is collecting are lost. Up to 4 are buffered
     * for a slow collector.
     */
    val siteMessages: SharedFlow<String> = _siteMessages.asSharedFlow()

    private val siteMutex = Mutex()
    private var sitePolling: Job? = null

    private val siteWaiting = MutableStateFlow(0)

    // ── Licence / activation state ───────────────────────────────────────────────
    private val licenseStore = LicenseStore(platform.prefs("license"))
    val license: StateFlow<LicenseState> = licenseStore.state

    private val registerMutex = Mutex()

    private val licenseMutex = Mutex()

    // ── Catalog ──────────────────────────────────────────────────────────────────

    val catalog: StateFlow<CatalogState> = catalogRepository.state

    /**
     * Read once; it stays fixed for the life of this view model.
     */
    val deviceKind: DeviceKind = platform.deviceKind

    val progressStore = WatchProgressStore(platform.filesDir)

    // ── Overlays and details ─────────────────────────────────────────────────────

    private val _overlays = MutableStateFlow<List<Overlay>>(emptyList())
    val overlays: StateFlow<List<Overlay>> = _overlays.asStateFlow()

    private val _seriesDetails = MutableStateFlow<Map<Long, SeriesDetailsState>>(emptyMap())
    val seriesDetails: StateFlow<Map<Long, SeriesDetailsState>> = _seriesDetails.asStateFlow()

    private val _movieDetails = MutableStateFlow<Map<Long, MovieDetailsState>>(emptyMap())
    val movieDetails: StateFlow<Map<Long, MovieDetailsState>> = _movieDetails.asStateFlow()

    // ── EPG ──────────────────────────────────────────────────────────────────────

    private val _epg = MutableStateFlow<Map<Long, EpgState>>(emptyMap())
    val epg: StateFlow<Map<Long, EpgState>> = _epg.asStateFlow()

    /** Caps concurrent EPG fetches. */
    private val epgPermits = Semaphore(permits = 4)

    // ── Favourites ───────────────────────────────────────────────────────────────

    val favoritesStore = FavoritesStore(platform.filesDir)

    // ── Video scale ──────────────────────────────────────────────────────────────

    val scaleStore = VideoScaleStore(platform.prefs("video_scale_kind"))

    // ── Volume ───────────────────────────────────────────────────────────────────

    val volumeStore = VolumeStore(platform.prefs("player_volume"))

    // ── Navigation ───────────────────────────────────────────────────────────────

    private val _tab = MutableStateFlow(MainTab.Home)
    /** The tab the user is on. */
    val tab: StateFlow<MainTab> = _tab.asStateFlow()

    // ── Combined UI state ────────────────────────────────────────────────────────

    private val changingLayout = MutableStateFlow(false)
    private val listForm = MutableStateFlow<ListForm?>(null)
    // Whether the parental gate is currently lifted.
    private val parentalUnlocked = MutableStateFlow(false)

    /**
     * Route checks run in order: a missing layout always wins, then an open layout menu, then the
     * terms gate, and only then Home versus list setup. Moving the terms check below Home would
     * let a user with a saved list skip it.
     */
    val uiState: StateFlow<AppUiState> =
        combine(settings.snapshot, changingLayout, listForm, parentalUnlocked) { s, changing, form, unlocked ->
            val kind = deviceKind
            // Horizontal-only devices get a fixed layout, so `layout` is never null for them and
            // they never see the layout choice from the first branch.
            val layout = if (kind.horizontalOnly) LayoutMode.Horizontal else s.layoutMode

            val route = when {
                layout == null -> Route.LayoutChoice
                // A layout change request is ignored on horizontal-only devices because there is
                // nothing to choose.
                changing && !kind.horizontalOnly -> Route.LayoutChoice
                // Terms version the user has to have accepted.
                s.acceptedTermsVersion < 3 -> Route.Terms
                // An open list form keeps the user in list setup even when a list is already
                // active.
                s.activeList != null && form == null -> Route.Home
                else -> Route.ListSetup
            }

            // `prefs` carries the form only while a list is active; with no active list the form
            // is dropped from the state.
            AppUiState(
                route = route,
                deviceKind = kind,
                layoutMode = layout,
                showLayoutMenu = changing && !kind.horizontalOnly,
                activeList = s.activeList,
                lists = s.lists,
                prefs = if (s.activeList != null) form else null,
                serverPrefs = s.prefs,
                parentalUnlocked = unlocked,
            )
        }.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            AppUiState(deviceKind = deviceKind),
        )

    // ── Catalog index (built off Main) ───────────────────────────────────────────

    // Rebuilt only when the catalog or the active list changes.
    val catalogIndex: StateFlow<CatalogIndex?> =
        combine(
            catalogRepository.state
                .map { it.catalog }
                .distinctUntilChanged { a, b ->
                    a === b || (
                        b != null &&
                            a != null &&
                            a.titles === b.titles &&
                            a.series === b.series &&
                            a.channels === b.channels &&
                            a.sponsorUrl == b.sponsorUrl &&
                            a.sponsorPhoneEnabled == b.sponsorPhoneEnabled &&
                            a.videoTypes == b.videoTypes
                    )
                },
            uiState.map { it.activeList }.distinctUntilChanged(),
        ) { catalog, current -> catalog?.let { CatalogIndex(it, current) } }
            .flowOn(Dispatchers.Default)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.Eagerly,
                initialValue = null,
            )

    // ── List setup ───────────────────────────────────────────────────────────────

    internal val _listSetup = MutableStateFlow(ListSetupState())
    val listSetup: StateFlow<ListSetupState> = _listSetup.asStateFlow()

    // ── Account ──────────────────────────────────────────────────────────────────
    internal val _account = MutableStateFlow<AccountState>(AccountState.Checking)
    val account: StateFlow<AccountState> = _account.asStateFlow()

    private var refreshJob: Job? = null

    // ── Device binding ───────────────────────────────────────────────────────────

    private val _deviceIdentity = MutableStateFlow<DeviceIdentity?>(null)
    val deviceIdentity: StateFlow<DeviceIdentity?> = _deviceIdentity.asStateFlow()

    init {
        // The identity the account is bound to (display only).
        viewModelScope.launch { _deviceIdentity.value = settings.deviceIdentity() }
        startLicenseChecks()
        // Clears the per-list session state when the active list switches to another one.
        viewModelScope.launch {
            // Starts as null, so the first active list seen after launch does not trigger a reset.
            var previous: SavedList? = null
            settings.snapshot
                .map { it.activeList }
                .distinctUntilChanged()
                .collect { current ->
                    val last = previous
                    // Updated before the check so the next emission compares against this one.
                    previous = current
                    // Resets when leaving a real list, including when the active list becomes
                    // null; going from null to a list keeps the session.
                    if (last != null && last != current) resetSession()
                }
        }
    }

    /**
     * Clears everything cached for the previous list (overlays, details and EPG keyed by id) so
     * entries from one list never show under another. Account goes back to Checking so it is
     * looked up again.
     */
    internal fun resetSession() {
        _overlays.value = emptyList()
        _seriesDetails.value = emptyMap()
        _movieDetails.value = emptyMap()
        _epg.value = emptyMap()
        _tab.value = MainTab.Home
        _account.value = AccountState.Checking
    }

    companion object
}
