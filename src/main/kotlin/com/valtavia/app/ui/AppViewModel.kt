package com.valtavia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valtavia.app.data.AppPrefs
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
import com.valtavia.app.data.WatchKind
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.data.WatchProgressStore
import com.valtavia.app.device.DeviceKind
import com.valtavia.app.i18n.localized
import com.valtavia.app.i18n.tr
import com.valtavia.app.platform.Platform
import com.valtavia.app.player.Playable
import com.valtavia.app.player.VideoScaleStore
import com.valtavia.app.player.VolumeStore
import com.valtavia.app.update.AppUpdater
import com.valtavia.core.catalog.Movie
import com.valtavia.core.catalog.Series
import com.valtavia.core.catalog.SeriesDetails
import com.valtavia.core.partner.AccessCode
import com.valtavia.core.partner.AccessCodeClient
import com.valtavia.core.partner.AccessCodeResult
import com.valtavia.core.partner.AccessResult
import com.valtavia.core.partner.DeviceInfo
import com.valtavia.core.partner.DeviceLinkClient
import com.valtavia.core.partner.PartnerInfo
import com.valtavia.core.partner.RegisterResult
import com.valtavia.core.partner.SiteChange
import com.valtavia.core.partner.authenticateAny
import com.valtavia.core.xtream.AccountInfo
import com.valtavia.core.xtream.ApiResult
import com.valtavia.core.xtream.AuthResult
import com.valtavia.core.xtream.ServerAddress
import com.valtavia.core.xtream.ServerAddressResult
import com.valtavia.core.xtream.XtreamClient
import com.valtavia.core.xtream.XtreamCredentials
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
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
                s.acceptedTermsVersion < VALTAVIA_CONSENT_VERSION -> Route.Terms
                // An open list form keeps the user in list setup even when a list is already
                // active.
                s.activeList != null && form == null -> Route.Home
                else -> Route.ListSetup
            }

            // `listForm` carries the form only while a list is active; with no active list the form
            // is dropped from the state.
            AppUiState(
                route = route,
                deviceKind = kind,
                layoutMode = layout,
                changingLayout = changing && !kind.horizontalOnly,
                savedList = s.activeList,
                lists = s.lists,
                listForm = if (s.activeList != null) form else null,
                prefs = s.prefs,
                parentalUnlocked = unlocked,
            )
        }.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            AppUiState(deviceKind = deviceKind),
        )

    // ── Catalog index (built off Main) ───────────────────────────────────────────

    // Rebuilt only when a different catalog instance arrives or the parental lock changes.
    val catalogIndex: StateFlow<CatalogIndex?> =
        combine(
            CatalogFlow(catalogRepository.state).distinctUntilChanged { a, b -> a === b },
            ParentalLockFlow(uiState).distinctUntilChanged(),
            catalogIndexFunction,
        )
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
        // Switches the per-list stores and clears the session state when the active list
        // switches to another one.
        viewModelScope.launch {
            ActiveListIdFlow(settings.snapshot).distinctUntilChanged()
                .collect(ActiveListCollector(this@AppViewModel, Ref.ObjectRef()))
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

    fun chooseLayout(mode: LayoutMode) {
        viewModelScope.launch {
            // Read before saving, because uiState then reflects the new mode. Overlays and tab
            // reset only on a real change.
            val changed = uiState.value.layoutMode != mode
            settings.setLayoutMode(mode)
            if (changed) {
                _overlays.value = emptyList()
                _tab.value = MainTab.Home
            }
            changingLayout.value = false
        }
    }
    /**
     * Horizontal-only devices never show the picker.
     */
    fun openLayoutPicker() { if (!deviceKind.horizontalOnly) changingLayout.value = true }
    fun cancelLayoutPicker() { changingLayout.value = false }
    fun acceptTerms() { viewModelScope.launch { settings.acceptTerms(VALTAVIA_CONSENT_VERSION) } }

    /**
     * Clears all errors but keeps an in-flight connection marked as connecting.
     */
    fun clearListErrors() { _listSetup.update { ListSetupState(connecting = it.connecting) } }

    fun connect(listName: String, serverInput: String, usernameInput: String, passwordInput: String) {
        // Ignores repeated taps while a check is running.
        if (_listSetup.value.connecting) return
        val parsedServer = when (val parsed = ServerAddress.parse(serverInput)) {
            is ServerAddressResult.Invalid -> {
                _listSetup.value = ListSetupState(serverError = tr(parsed.reason)); return
            }
            is ServerAddressResult.Valid -> parsed
        }
        // The username is trimmed and the password is not. Empty fields fall back to credentials
        // parsed from the server address.
        val username = usernameInput.trim().ifEmpty { parsedServer.username.orEmpty() }
        val password = passwordInput.ifEmpty { parsedServer.password.orEmpty() }
        if (username.isEmpty() || password.isEmpty()) {
            _listSetup.value = ListSetupState(
                usernameError = if (username.isEmpty()) tr("Informe o usuário.") else null,
                passwordError = if (password.isEmpty()) tr("Informe a senha.") else null,
            ); return
        }
        _listSetup.value = ListSetupState(connecting = true)
        // Captured before launching, so a form change during the network call cannot redirect
        // which list is updated.
        val editing = (listForm.value as? ListForm.Edit)?.list
        viewModelScope.launch { connectAndSave(parsedServer, username, password, listName, editing) }
    }

    fun connectWithCode(listName: String, codeInput: String, usernameInput: String, passwordInput: String) {
        if (_listSetup.value.connecting) return
        // Without a code client this is a silent no-op.
        val codeClient = accessCodes ?: return
        val code = AccessCode.normalize(codeInput)
        val username = usernameInput.trim()
        val password = passwordInput
        val codeError = when {
            code.isEmpty() -> tr("Informe o código de acesso.")
            !AccessCode.isValid(code) -> tr(AccessCodeResult.InvalidFormat.message)
            else -> null
        }
        if (codeError != null || username.isEmpty() || password.isEmpty()) {
            _listSetup.value = ListSetupState(
                codeError = codeError,
                usernameError = if (username.isEmpty()) tr("Informe o usuário.") else null,
                passwordError = if (password.isEmpty()) tr("Informe a senha.") else null,
            ); return
        }
        _listSetup.value = ListSetupState(connecting = true)
        val editing = (listForm.value as? ListForm.Edit)?.list
        viewModelScope.launch { connectWithCodeAndSave(codeClient, code, username, password, listName, editing) }
    }

    internal suspend fun saveConnected(
        listName: String, editing: SavedList?, serverUrl: String, username: String, password: String,
        partner: PartnerInfo?, account: com.valtavia.core.xtream.AccountInfo,
    ) {
        // Example: "  Sala  " becomes "Sala". Longer names are cut to 40 characters.
        val cleanedName = listName.trim().take(40)
        val savedListCandidate = if (editing == null) {
            // Reuse the id and name of a list already saved for the same account
            val duplicate = uiState.value.lists.firstOrNull {
                // Code-based lists match on username and partner code. Others match on username
                // and server URL.
                it.username == username && if (partner != null) it.partnerCode == partner.code else it.serverUrl == serverUrl
            }
            SavedList(
                id = duplicate?.id ?: AppSettings.newListId(),
                name = cleanedName.ifEmpty { duplicate?.name ?: partner?.name ?: defaultListName(uiState.value.lists.size) },
                serverUrl = serverUrl, username = username, password = password,
                partnerCode = partner?.code, partnerName = partner?.name,
            )
        } else {
            editing.copy(
                name = cleanedName.ifEmpty { editing.name }, serverUrl = serverUrl, username = username,
                password = password, partnerCode = partner?.code, partnerName = partner?.name,
            )
        }
        // When the edit changes the catalog key, the catalog stored under the old key is
        // discarded.
        if (editing != null && CatalogRepository.listKey(editing) != CatalogRepository.listKey(savedListCandidate)) {
            catalogRepository.forget(editing)
        }
        // New lists always become active. Edited lists stay active only if they already were.
        val makeActive = editing == null || editing.id == uiState.value.savedList?.id
        settings.saveList(savedListCandidate, makeActive)
        // Account state describes only the active list.
        if (makeActive) _account.value = AccountState.Ready(account, savedListCandidate)
        listForm.value = null
        _listSetup.value = ListSetupState()
    }

    fun refreshAccount(force: Boolean = false) {
        val list = uiState.value.savedList ?: return
        // Compared with ==, so edited credentials on the same id trigger a new check.
        if (!force && (_account.value as? AccountState.Ready)?.list == list) return
        // A running refresh is never restarted, even when forced.
        if (refreshJob?.isActive == true) return
        _account.value = AccountState.Checking
        refreshJob = viewModelScope.launch { RefreshAccountAction(list, this@AppViewModel)() }
    }

    companion object {
        // Version of the terms recorded when the user accepts them
        private const val VALTAVIA_CONSENT_VERSION = 3
    }

    /**
     * Prueba los demás servidores del socio de la lista; si alguno autentica,
     * guarda la lista apuntando a él y la devuelve junto con el resultado.
     */
    internal suspend fun switchPartnerServer(list: SavedList): Pair<SavedList, AuthResult.Success>? {
        val code = list.partnerCode ?: return null
        val api = accessCodes ?: return null
        // Returns null when the list has no code, there is no code client, or the code does not
        // resolve.
        val partner = (api.resolve(code) as? AccessCodeResult.Found)?.partner ?: return null
        // Servers are compared by their string form against the stored serverUrl. Only servers
        // other than the current one are tried.
        val candidates = partner.servers.filter { it.toString() != list.serverUrl }
        if (candidates.isEmpty()) return null
        val attempt = client.authenticateAny(candidates, list.username, list.password)
        val ok = attempt.result as? AuthResult.Success ?: return null
        // The list is kept with the winning server and the partner's current name.
        val moved = list.copy(serverUrl = attempt.server.toString(), partnerName = partner.name)
        settings.saveList(moved, false)
        return moved to ok
    }

    /**
     * For example, 2 existing lists give "Lista 3".
     */
    private fun defaultListName(existingCount: Int): String =
        if (existingCount == 0) "Lista principal" else tr("Lista {0}", existingCount + 1)

    fun startAddList() {
        _listSetup.value = ListSetupState()
        listForm.value = ListForm.Add()
    }

    fun startAddListWithCode() {
        // The code form only opens when an access code client exists.
        if (accessCodes == null) return
        _listSetup.value = ListSetupState()
        listForm.value = ListForm.Add(true)
    }

    fun startEditList(list: SavedList) {
        _listSetup.value = ListSetupState()
        listForm.value = ListForm.Edit(list)
    }

    fun cancelListForm() {
        // The form cannot be closed while a connection attempt is running.
        if (_listSetup.value.connecting) return
        listForm.value = null
        _listSetup.value = ListSetupState()
    }

    fun activateList(id: String) {
        if (id == uiState.value.savedList?.id) return
        viewModelScope.launch { settings.setActiveList(id) }
    }

    fun renameList(id: String, name: String) {
        // Trimmed and capped at 40 characters. A blank result leaves the name unchanged.
        val clean = name.trim().take(40)
        if (clean.isEmpty()) return
        viewModelScope.launch { settings.renameList(id, clean) }
    }

    fun deleteList(list: SavedList) {
        viewModelScope.launch { removeListData(list) }
    }

    /** Quita la lista de los ajustes y borra lo guardado para ella. */
    private suspend fun removeListData(list: SavedList) {
        settings.removeList(list.id)
        catalogRepository.forget(list)
        favoritesStore.deleteFor(list.id)
        progressStore.deleteFor(list.id)
    }

    fun startSitePolling() {
        // Only one polling job at a time, and none without a site link client.
        if (siteLink == null || sitePolling?.isActive == true) return
        val lastCheck = Ref.LongRef()
        // Each change between fast and slow polling cancels the running loop and starts a new
        // one. lastCheck outlives these restarts, so the next loop counts from the previous check.
        sitePolling = viewModelScope.launch {
            combine(
                SetupRouteFlow(uiState),
                siteWaiting,
            ) { setup, waiting -> SitePollingCondition()(setup, waiting) }
                .distinctUntilChanged()
                .collectLatest { fast ->
                    SitePollingLoop(lastCheck, this@AppViewModel)(fast)
                }
        }
    }

    fun setSiteWaiting(waiting: Boolean) {
        // Each true call should be matched by a false one. The floor at 0 stops extra false calls
        // from making the count negative.
        siteWaiting.update { (it + if (waiting) 1 else -1).coerceAtLeast(0) }
    }

    fun stopSitePolling() {
        sitePolling?.cancel()
        sitePolling = null
    }

    /**
     * Pull the changes the site has queued, apply each change to the local cache,
     * then acknowledge only the ones that were actually handled.
     */
    suspend fun syncFromSite(): Unit = siteMutex.withLock {
        // With no site link configured, sync does nothing.
        val link = siteLink ?: return
        if (!ensureRegistered()) return
        // Falls back to the stored identity when the in-memory flow is still null.
        val identity = _deviceIdentity.value ?: settings.deviceIdentity()
        val deviceId = identity.deviceId
        val key = identity.deviceKey

        val changes = link.changes(deviceId, key) ?: return
        // An empty batch returns early, so acknowledge is never called with nothing.
        if (changes.isEmpty()) return

        val handled = mutableListOf<SiteChange>()
        for (change in changes) {
            if (applySiteChange(change)) handled += change
        }
        // Changes whose apply returned false are left out, so only handled ones are acknowledged.
        link.acknowledge(deviceId, key, handled)
    }
    // ---- Parowanie urządzenia ze stroną partnera — tylko gdy skonfigurowano link (siteLink).

    private suspend fun ensureRegistered(force: Boolean = false): Boolean = registerMutex.withLock {
        // Without a link, registration always reports false.
        val link = siteLink ?: return@withLock false
        val identity = _deviceIdentity.value ?: settings.deviceIdentity()
        // A thrown exception or a blank result both count as "no hardware ID".
        val hw = runCatching { platform.hardwareId() }.getOrNull()?.takeIf { it.isNotBlank() }
        // cache rejestracji — re-register dopiero po ZMIANIE tożsamości/źródła (albo gdy force)
        val fingerprint = "${platform.config.accessApi}|${identity.deviceId}" +
            if (hw != null) "|hw" else ""
        // The fingerprint records only whether a hardware ID was present, not its value, so a
        // changed hardware ID alone does not trigger a new registration.
        if (!force && settings.registeredDeviceId() == fingerprint) return@withLock true
        when (link.register(identity.deviceId, identity.deviceKey, hw)) {
            RegisterResult.Ok -> { settings.markDeviceRegistered(fingerprint); true }
            // Nothing is stored here, so the next call registers the regenerated identity, whose
            // deviceId no longer matches the cached fingerprint.
            RegisterResult.MacTaken -> {
                // ten sam MAC przypisany do innego konta → wygeneruj nową tożsamość
                // i zwróć false (bez ponawiania tutaj).
                _deviceIdentity.value = settings.regenerateDeviceIdentity()
                false
            }
            // Failure leaves the cached fingerprint unchanged, so the next call tries again.
            RegisterResult.Failed -> false
        }
    }

    private fun deviceInfo() = DeviceInfo(
        kind = when (platform.deviceKind) {
            DeviceKind.Tv -> "Android TV"
            DeviceKind.Desktop -> "Windows"
            else -> "Android"
        },
        model = runCatching { platform.deviceModel() }.getOrNull(),
        appVersion = platform.config.versionName,
    )

    // Niepuste kody partnera z zapisanych list.
    private suspend fun partnerCodes(): List<String> = settings.snapshot.first()
        .lists.mapNotNull { it.partnerCode?.takeIf(String::isNotBlank) }

    /** License check against the site. Returns `false` when no site is configured,
     *  registration fails or the site grants no license; the local license state is
     *  then refreshed. An unknown device is registered again once and asked a second
     *  time. Runs under [licenseMutex] so concurrent checks and the re-registration
     *  do not interleave. */
    suspend fun checkLicense(): Boolean = licenseMutex.withLock {
        // With no site configured this returns before touching licenseStore, so no refresh
        // happens.
        val link = siteLink ?: return false
        if (!ensureRegistered()) { licenseStore.refresh(); return false }
        // Falls back to the stored identity while the flow is still null.
        val ident = _deviceIdentity.value ?: settings.deviceIdentity()
        var r = link.access(ident.deviceId, ident.deviceKey, partnerCodes(), deviceInfo())
        // At most one retry, and only when forced re-registration succeeded.
        if (r == AccessResult.UnknownDevice && ensureRegistered(force = true)) {
            r = link.access(ident.deviceId, ident.deviceKey, partnerCodes(), deviceInfo())
        }
        val ok = (r as? AccessResult.Ok)?.info
        // Any result other than Ok only refreshes the stored license and saves nothing.
        if (ok == null) { licenseStore.refresh(); return false }
        licenseStore.save(ok)
        return true
    }

    private fun startLicenseChecks() {
        if (siteLink == null) return    // no site configured
        // Check every 6 hours after a success, every minute after a failure.
        viewModelScope.launch {
            // The first check runs at once; the delay applies only between later checks.
            var ok = checkLicense()
            while (true) {
                // 21,600,000 ms = 6 × 60 × 60 × 1000.
                delay(if (ok) 21_600_000L else 60_000L)
                ok = checkLicense()
            }
        }
        // Re-evaluate the stored license locally once a minute, without a site request.
        viewModelScope.launch {
            while (true) { delay(60_000); licenseStore.refresh() }
        }
        // React to settings changes after the first emitted value.
        viewModelScope.launch {
            // Only a change of the lists' partner codes triggers a new check; other settings
            // changes do not.
            LicensesListFlow(settings.snapshot)
                .distinctUntilChanged()
                .drop(1)
                .collect(LicenseChecksCollector(this@AppViewModel))
        }
    }

    /** Aplica uma mudança de lista vinda do site. Retorna false quando a mudança deve ser tentada de novo. */
    private suspend fun applySiteChange(change: SiteChange): Boolean {
        val current = settings.snapshot.first()
        val existing = current.lists.firstOrNull { it.remoteId == change.id }
        // Deleting a list unknown here still counts as done.
        if (change is SiteChange.Delete) {
            if (existing != null) removeListData(existing)
            return true
        }
        val upsert = change as SiteChange.Upsert

        // A mudança não traz senha: usa a já salva; sem nenhuma, ignora a mudança.
        val password = upsert.password ?: existing?.password ?: return true

        val partner: PartnerInfo?
        val serverUrl: String
        if (upsert.kind == "code") {
            // With no access-code client the code can't be resolved yet, so the change is left to
            // be retried.
            val resolver = accessCodes ?: return false
            when (val resolved = resolver.resolve(upsert.code.orEmpty())) {
                is AccessCodeResult.Found -> {
                    partner = resolved.partner
                    // Valida a senha em todos os endereços e fixa o que respondeu;
                    // se nenhum aceitar, fica com o primeiro.
                    val attempt = client.authenticateAny(resolved.partner.servers, upsert.username, password)
                    serverUrl = (if (attempt.result is AuthResult.Success) attempt.server
                    else resolved.partner.servers.first()).toString()
                }
                // These outcomes may pass, so returning false has the change retried later. Any
                // other outcome drops it for good.
                AccessCodeResult.Unavailable,
                AccessCodeResult.TooManyAttempts -> return false
                else -> return true // demais resultados: ignora a mudança
            }
        } else {
            partner = null
            // An address that doesn't parse makes the change be ignored, not retried.
            serverUrl = (ServerAddress.parse(upsert.server.orEmpty()) as? ServerAddressResult.Valid)?.baseUrl?.toString()
                ?: return true
        }

        // Sem remoteId ainda: a mudança pode ser atualização de uma lista cadastrada à mão que já
        // está neste aparelho — reconhece pelo equivalente (servidor+usuário, ou parceiro+usuário).
        val target = existing
            ?: current.lists.firstOrNull { saved ->
                saved.remoteId == null && saved.username == upsert.username && if (partner != null) {
                    saved.partnerCode == partner.code
                } else {
                    saved.serverUrl == serverUrl
                }
            }
        // The name is cut to 40 characters; the local id is kept when a match exists.
        val updated = SavedList(
            id = target?.id ?: AppSettings.newListId(),
            name = upsert.name.take(40),
            serverUrl = serverUrl,
            username = upsert.username,
            password = password,
            partnerCode = partner?.code,
            partnerName = partner?.name,
            remoteId = upsert.id,
        )
        // When the list key changes (new server, user or partner), the catalog kept for the old
        // key is forgotten so it is not left behind under the old key.
        if (target != null && CatalogRepository.listKey(target) != CatalogRepository.listKey(updated)) {
            catalogRepository.forget(target)
        }
        // The list becomes active only when none is active now. An update never switches the
        // user's current list.
        val shouldActivate = uiState.value.savedList == null
        settings.saveList(updated, shouldActivate)
        val verb = if (target == null) "Lista \"{0}\" recebida pelo site." else "Lista \"{0}\" atualizada pelo site."
        // tryEmit never suspends. If no one is collecting, or the 4-slot buffer is full, the
        // notice is simply lost.
        _siteMessages.tryEmit(tr(verb, updated.name))
        return true
    }

    fun updatePrefs(change: (AppPrefs) -> AppPrefs) {
        viewModelScope.launch { settings.updatePrefs(change) }
    }

    /** Define o PIN e bloqueia a área adulta. Retorna Invalid se o PIN não tiver 4 dígitos. */
    fun setParentalPin(pin: String): PinResult {
        // Must be exactly four digits, e.g. "0421"; "421" and "04210" fail.
        if (!pin.matches(Regex("\\d{4}"))) return PinResult.Invalid
        viewModelScope.launch {
            val hash = settings.hashPin(pin)
            settings.updatePrefs { it.copy(parentalPinHash = hash) }
            parentalUnlocked.value = false
        }
        // Ok comes back before the hash is stored, since saving runs in the background.
        return PinResult.Ok
    }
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
        settings.updatePrefs { it.copy(parentalPinHash = null) }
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

}
