/*
 * Authenticates against a validated server address, then saves the connected list or reports the
 * error in the list setup state.
 */
package com.valtavia.app.ui

import com.valtavia.app.data.SavedList
import com.valtavia.app.i18n.localized
import com.valtavia.core.xtream.AuthResult
import com.valtavia.core.xtream.ServerAddressResult
import com.valtavia.core.xtream.XtreamCredentials

internal suspend fun AppViewModel.connectAndSave(
    resolved: ServerAddressResult, user: String, pass: String, name: String, editing: SavedList?,
) {
    // Precondition: resolved must be Valid, since any other variant throws ClassCastException
    // here.
    val base = (resolved as ServerAddressResult.Valid).baseUrl
    // Bad credentials go to the password field, and other failures go to the general error.
    when (val auth = client.authenticate(XtreamCredentials(base, user, pass))) {
        is AuthResult.Success ->
            saveConnected(name, editing, base.toString(), user, pass, null, auth.account)
        is AuthResult.InvalidCredentials ->
            _listSetup.value = ListSetupState(passwordError = auth.localized())
        is AuthResult.Failure -> _listSetup.value = ListSetupState(generalError = auth.localized())
    }
}
