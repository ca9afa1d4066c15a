package com.valtavia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valtavia.app.data.AppSettings
import com.valtavia.app.data.CatalogRepository
import com.valtavia.app.data.LayoutMode
import com.valtavia.app.data.SavedList
import com.valtavia.app.device.DeviceKind
import com.valtavia.app.i18n.tr
import com.valtavia.core.partner.AccessCode
import com.valtavia.core.partner.AccessCodeClient
import com.valtavia.core.partner.AccessCodeResult
import com.valtavia.core.partner.PartnerInfo
import com.valtavia.core.xtream.AccountInfo
import com.valtavia.core.xtream.IptvApi
import com.valtavia.core.xtream.ServerAddress
import com.valtavia.core.xtream.ServerAddressResult
import com.valtavia.core.xtream.XtreamResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(
    private val settings: AppSettings,
    private val catalogRepository: CatalogRepository,
    private val accessCodes: AccessCodeClient?,
    private val deviceKind: DeviceKind,
) : ViewModel() {
    private val _overlays = MutableStateFlow<List<Overlay>>(emptyList())
    private val _tab = MutableStateFlow(MainTab.Home)
    private val changingLayout = MutableStateFlow(false)
    private val listForm = MutableStateFlow<ListForm?>(null)

    /**
     * The six flows arrive as an array in this order, so values[0..5] must match it. _tab is read,
     * not combined, so a tab change alone does not emit a new state.
     */
    val uiState: StateFlow<AppUiState> = combine(
        settings.acceptedConsentVersions,
        settings.savedLists,
        settings.activeListId,
        settings.layoutMode,
        changingLayout,
        listForm,
    ) { values ->
        val consentVersions = values[0] as Set<*>
        val savedLists = values[1] as List<SavedList>
        val activeId = values[2] as String?
        AppUiState(
            settingsLoaded = true,
            hasAcceptedConsent = consentVersions.any { it as Int >= VALTAVIA_CONSENT_VERSION },
            lists = savedLists,
            layoutMode = values[3] as LayoutMode?,
            tab = _tab.value,
            savedList = savedLists.firstOrNull { it.id == activeId },
            layoutPickerRequested = values[4] as Boolean,
            editingList = (values[5] as? ListForm.Edit)?.list,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AppUiState())

    private val _listSetup = MutableStateFlow(ListSetupState())
    val listSetup: StateFlow<ListSetupState> get() = _listSetup

    private val _account = MutableStateFlow<AccountState>(AccountState.Checking)
    val account: StateFlow<AccountState> get() = _account

    private var refreshJob: Job? = null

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
                _listSetup.value = ListSetupState(error = tr(parsed.reason)); return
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
        viewModelScope.launch {
            when (val result = IptvApi().check(parsedServer.baseUrl, username, password)) {
                is XtreamResult.Success -> saveConnected(
                    listName, editing, result.value.serverUrl, username, password, null, result.value,
                )
                is XtreamResult.Failure -> _listSetup.value = ListSetupState(error = tr(result.reason.message))
            }
        }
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
                partnerError = codeError,
                usernameError = if (username.isEmpty()) tr("Informe o usuário.") else null,
                passwordError = if (password.isEmpty()) tr("Informe a senha.") else null,
            ); return
        }
        _listSetup.value = ListSetupState(connecting = true)
        val editing = (listForm.value as? ListForm.Edit)?.list
        viewModelScope.launch {
            when (val result = codeClient.redeem(code)) {
                is AccessCodeResult.Success -> when (val account = IptvApi().check(result.value.baseUrl, username, password)) {
                    is XtreamResult.Success -> saveConnected(
                        listName, editing, account.value.serverUrl, username, password, result.value, account.value,
                    )
                    is XtreamResult.Failure -> _listSetup.value = ListSetupState(
                        partnerError = tr("O código funcionou, mas o usuário ou a senha estão incorretos."),
                    )
                }
                is AccessCodeResult.Failure -> _listSetup.value = ListSetupState(partnerError = tr(result.message))
            }
        }
    }

    private suspend fun saveConnected(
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
        refreshJob = viewModelScope.launch {
            _account.value = when (val result = IptvApi().check(list.serverUrl, list.username, list.password)) {
                is XtreamResult.Success -> AccountState.Ready(result.value, list)
                is XtreamResult.Failure -> AccountState.Failed(result.reason)
            }
        }
    }

    companion object {
        // Version of the terms recorded when the user accepts them
        private const val VALTAVIA_CONSENT_VERSION = 3
    }
}
