/*
 * Runs the PIN action that matches the open dialog, then closes the dialog on success or puts a
 * translated error message into errorState.
 */
package com.valtavia.app.ui.settings

import androidx.compose.runtime.MutableState

import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.PinResult

/**
 * Aplica a senha: em sucesso fecha o diálogo, senão mostra o erro adequado.
 */
internal suspend fun submitPin(
    dialog: PinDialog,
    a: SettingsActions,
    onDismiss: () -> Unit,
    pinState: MutableState<String>,
    errorState: MutableState<String>,
) {
    val result = when (dialog) {
        PinDialog.Create -> a.setPin(pinState.value)
        PinDialog.Unlock -> a.unlock(pinState.value)
        PinDialog.Disable -> a.disableParental(pinState.value)
    }
    when (result) {
        PinResult.Ok -> onDismiss()
        // A wrong PIN also clears the typed value so the user starts over, while Invalid keeps the
        // entered text.
        PinResult.Wrong -> { errorState.value = tr("Senha incorreta."); pinState.value = "" }
        PinResult.Invalid -> errorState.value = tr("Use exatamente 4 números.")
    }
}
