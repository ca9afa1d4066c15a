package com.valtavia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valtavia.app.data.AppSettings
import com.valtavia.app.data.CatalogRepository
import com.valtavia.app.data.FavoritesStore
import com.valtavia.app.data.SavedList
import com.valtavia.app.data.WatchProgressStore
import com.valtavia.app.i18n.tr
import com.valtavia.core.partner.AccessCodeClient
import com.valtavia.core.partner.AccessCodeResult
import com.valtavia.core.partner.DeviceLinkClient
import com.valtavia.core.partner.authenticateAny
import com.valtavia.core.xtream.AuthResult
import com.valtavia.core.xtream.XtreamClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(
    private val settings: AppSettings,
    private val client: XtreamClient,
    private val catalogRepository: CatalogRepository,
    private val progressStore: WatchProgressStore,
    private val favoritesStore: FavoritesStore,
    private val accessCodes: AccessCodeClient? = null,
    private val siteLink: DeviceLinkClient? = null,
) : ViewModel() {

    private val listForm = MutableStateFlow<ListForm?>(null)
    private val _listSetup = MutableStateFlow(ListSetupState())
    private var sitePolling: Job? = null
    // Contador de quienes esperan ahora el enlace con el sitio; nunca baja de 0.
    private val siteWaiting = MutableStateFlow(0)

    /**
     * Prueba los demás servidores del socio de la lista; si alguno autentica,
     * guarda la lista apuntando a él y la devuelve junto con el resultado.
     */
    private suspend fun switchPartnerServer(list: SavedList): Pair<SavedList, AuthResult.Success>? {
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
        var lastCheck = 0L
        // Each change of the (has list, someone waiting) pair cancels the running pollSite call
        // and starts a new one. lastCheck outlives these restarts, so the next call gets the
        // previous result.
        sitePolling = viewModelScope.launch {
            combine(
                uiState.map { it.savedList != null },
                siteWaiting,
            ) { hasList, waiting -> hasList to (waiting > 0) }
                .distinctUntilChanged()
                .collectLatest { (hasList, waiting) ->
                    lastCheck = pollSite(hasList, waiting, lastCheck)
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
}
