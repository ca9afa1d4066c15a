package com.valtavia.app.ui

import com.valtavia.app.data.SavedList
import com.valtavia.app.i18n.localized
import com.valtavia.app.i18n.tr
import com.valtavia.core.partner.AccessCodeClient
import com.valtavia.core.partner.AccessCodeResult
import com.valtavia.core.partner.authenticateAny
import com.valtavia.core.xtream.AuthResult

/** Parcours « code d'accès » : résout le code (→ serveurs du partenaire), puis authentifie avec les identifiants. */
internal suspend fun AppViewModel.connectWithCodeAndSave(
    codeClient: AccessCodeClient,
    codeRaw: String,
    user: String,
    pass: String,
    name: String,
    editing: SavedList?,
) {
    // When the code fails to resolve, authentication is never attempted.
    when (val r = codeClient.resolve(codeRaw)) {
        is AccessCodeResult.Found -> {
            val partner = r.partner
            // The saved address is whichever server the attempt reports, not necessarily the
            // partner's first.
            val attempt = client.authenticateAny(partner.servers, user, pass)
            when (val auth = attempt.result) {
                is AuthResult.Success ->
                    saveConnected(name, editing, attempt.server.toString(), user, pass, partner, auth.account)
                is AuthResult.InvalidCredentials ->
                    _listSetup.value = ListSetupState(passwordError = auth.localized())
                is AuthResult.Failure -> _listSetup.value = ListSetupState(generalError = auth.localized())
            }
        }
        is AccessCodeResult.Failure -> {
            // « Service indisponible » et « trop de tentatives » sont transverses (pas liés au champ code) →
            // erreur de connexion ; les autres échecs se rattachent au champ du code.
            val generalError = r == AccessCodeResult.Unavailable || r == AccessCodeResult.TooManyAttempts
            // Replacing the whole state leaves only one error field set at a time.
            _listSetup.value =
                if (generalError) ListSetupState(generalError = r.message.tr()) else ListSetupState(codeError = r.message.tr())
        }
    }
}
