package com.valtavia.app.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.ListSetupState
import com.valtavia.app.ui.components.FpPrimaryButton
import com.valtavia.app.ui.theme.FpColors

// Footer of the setup form, with its error banner and submit button,
// and the placeholder shown for the access code.
@Composable
private fun FormFooter(
    state: ListSetupState,
    editing: Boolean,
    submit: () -> Unit,
) {
    // The banner and its top spacer appear only when generalError is non-null; a null error adds
    // nothing above the button.
    state.generalError?.let { msg ->
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(FpColors.live.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is marked decorative because the message text beside it already carries the
            // meaning.
            Icon(Icons.Outlined.ErrorOutline, contentDescription = null, tint = FpColors.live)
            Spacer(Modifier.width(10.dp))
            Text(msg, color = FpColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
        }
    }

    // This gap is always added, whether or not the error banner shows.
    Spacer(Modifier.height(20.dp))
    FpPrimaryButton(
        text = when {
            // The connecting check comes first, so an in-progress submit shows "Conectando…" even
            // while editing, matching the button's loading flag.
            state.connecting -> tr("Conectando…")
            editing -> tr("Salvar e conectar")
            else -> tr("Conectar")
        },
        onClick = submit,
        modifier = Modifier.fillMaxWidth(),
        loading = state.connecting,
    )
}

/**
 * Shows only a heading and explanatory text, with no input for the access code.
 */
@Composable
private fun AccessCodeComingSoon() {
    ComingSoonHeader(tr("Código de acesso"))
    Spacer(Modifier.height(16.dp))
    Text(
        tr("Em breve você vai poder adicionar a lista com o código de acesso do seu fornecedor, sem digitar a URL do servidor."),
        color = FpColors.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
}
