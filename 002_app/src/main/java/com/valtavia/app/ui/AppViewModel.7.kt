package com.valtavia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valtavia.app.data.AppPrefs
import com.valtavia.app.data.AppSettings
import com.valtavia.app.data.CatalogRepository
import com.valtavia.app.data.SavedList
import com.valtavia.app.i18n.tr
import com.valtavia.core.partner.AccessCodeClient
import com.valtavia.core.partner.AccessCodeResult
import com.valtavia.core.partner.PartnerInfo
import com.valtavia.core.partner.SiteChange
import com.valtavia.core.partner.authenticateAny
import com.valtavia.core.xtream.AuthResult
import com.valtavia.core.xtream.ServerAddress
import com.valtavia.core.xtream.ServerAddressResult
import com.valtavia.core.xtream.XtreamClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AppViewModel(
    private val settings: AppSettings,
    val client: XtreamClient,
    private val catalogRepository: CatalogRepository,
    private val accessCodes: AccessCodeClient?,
) : ViewModel() {

    /** Avisos pontuais vindos do site (ex.: uma lista foi atualizada sozinha). */
    private val _siteMessages = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /** Estado de desbloqueio da área adulta — efêmero, não persiste entre sessões. */
    private val parentalUnlocked = MutableStateFlow(false)

    private val uiState: StateFlow<AppUiState>

    companion object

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
                    val attempt = authenticateAny(client, resolved.partner.servers, upsert.username, password)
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
        // tryEmit never suspends. If no one is collecting, or the 8-slot buffer is full, the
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
            settings.updatePrefs { it.copy(pinHash = hash) }
            parentalUnlocked.value = false
        }
        // Ok comes back before the hash is stored, since saving runs in the background.
        return PinResult.Ok
    }
}
