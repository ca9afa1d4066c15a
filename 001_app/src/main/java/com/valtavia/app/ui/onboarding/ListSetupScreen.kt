package com.valtavia.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.data.SavedList
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.ListSetupState
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.components.FpSecondaryButton
import com.valtavia.app.ui.components.ValtaViaLogo
import com.valtavia.app.ui.theme.FpColors

@Composable
fun ListSetupScreen(
    state: ListSetupState,
    onConnect: (name: String, host: String, user: String, pass: String) -> Unit,
    onConnectWithCode: (name: String, siteUrl: String, code: String, password: String) -> Unit,
    onEdited: () -> Unit,
    codeAvailable: Boolean,
    onCancel: (() -> Unit)? = null,
    /** Lista a editar; null ao criar uma nova. */
    editing: SavedList? = null,
    /** Abre já no método "Código de acesso", quando o código está disponível. */
    startWithCode: Boolean = false,
    siteUrl: String? = null,
    deviceIdentity: DeviceIdentity? = null

) {
    // True only for AccessCode while the code is available and no siteUrl was given; with a
    // siteUrl, AccessCode stays inside the normal method section.
    val byCode = remember(codeAvailable, siteUrl) {
        { m: SetupMethod ->
            m == SetupMethod.AccessCode && codeAvailable && siteUrl == null
        }
    }
    // Keyed on the edited list id and startWithCode, so opening another list or changing
    // startWithCode recomputes the initial method; the choice also survives recreation.
    var method by rememberSaveable(editing?.id, startWithCode) {
        mutableStateOf(
            if (codeAvailable && (startWithCode || editing?.partnerCode != null)) {
                SetupMethod.AccessCode
            } else {
                SetupMethod.UserPassword
            }
        )
    }
    // Ao editar, só há escolha de método quando o código está disponível.
    val methods = if (editing == null) {
        SetupMethod.entries
    } else if (codeAvailable) {
        listOf(SetupMethod.UserPassword, SetupMethod.AccessCode)
    } else {
        emptyList()
    }
    // With no choice offered, UserPassword is forced even if the remembered method is AccessCode,
    // since method is not keyed on codeAvailable.
    val selectedMethod = if (methods.isEmpty()) SetupMethod.UserPassword else method
    val formsCtx = SetupForms(state, onConnect, onConnectWithCode, onEdited, editing, siteUrl, deviceIdentity)

    FpBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Header(onCancel = onCancel, editing = editing != null)
            // This form replaces the method section, so no method picker is shown in this case.
            if (byCode(selectedMethod)) {
                WhiteLabelSetupForm(formsCtx)
            } else {
                MethodSection(
                    methods = methods,
                    selectedMethod = selectedMethod,
                    onSelect = { method = it },
                    editing = editing,
                    formsCtx = formsCtx,
                )
            }
        }
    }
}

@Composable
private fun Header(onCancel: (() -> Unit)?, editing: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ValtaViaLogo(
            modifier = Modifier.weight(1f),
            fontSize = MaterialTheme.typography.headlineMedium.fontSize,
        )
        if (onCancel != null) {
            FpSecondaryButton(tr("Cancelar"), onClick = onCancel)
        }
    }
    Spacer(Modifier.height(20.dp))
    Text(
        text = when {
            editing -> tr("Editar lista")
            onCancel != null -> tr("Adicionar lista")
            else -> tr("Configurar lista")
        },
        style = MaterialTheme.typography.headlineLarge,
        color = FpColors.textPrimary,
    )
    Spacer(Modifier.height(6.dp))
    Text(
        text = if (editing) {
            tr("Corrija o que mudou, como a URL do servidor. Os favoritos e o \"Continuar assistindo\" desta lista são mantidos.")
        } else {
            tr("Escolha como conectar a sua lista de canais, filmes e séries.")
        },
        style = MaterialTheme.typography.bodyMedium,
        color = FpColors.textSecondary,
    )
}
