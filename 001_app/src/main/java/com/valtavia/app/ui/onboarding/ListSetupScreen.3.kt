package com.valtavia.app.ui.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.SavedList
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.ListSetupState
import com.valtavia.app.ui.components.FpTextField
import com.valtavia.app.ui.theme.FpColors

@Composable
private fun UserPasswordForm(
    state: ListSetupState,
    onConnect: (name: String, server: String, username: String, password: String) -> Unit,
    onEdited: () -> Unit,
    editing: SavedList?,
) {
    // Keyed on editing?.id, so choosing another saved list, or none, reinitialises every field
    // from it. The values survive rotation and process recreation. With nothing being edited, all
    // four fields start as empty strings.
    val name = rememberSaveable(editing?.id) { mutableStateOf(editing?.name.orEmpty()) }
    val server = rememberSaveable(editing?.id) { mutableStateOf(editing?.serverUrl?.trimEnd('/').orEmpty()) }
    val username = rememberSaveable(editing?.id) { mutableStateOf(editing?.username.orEmpty()) }
    val password = rememberSaveable(editing?.id) { mutableStateOf(editing?.password.orEmpty()) }

    // Values go to onConnect exactly as held, with no trimming. The name may be empty because that
    // field is optional.
    val submit = {
        onConnect(
            name.value,
            server.value,
            username.value,
            password.value,
        )
    }

    // Changes to the connection fields are reported to the caller; the list name is not.
    val edit: (String) -> Unit = { onEdited() }

    Text(
        tr("Usuário e senha"),
        color = FpColors.textPrimary,
        style = MaterialTheme.typography.titleLarge,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        tr("Use os dados enviados pelo seu fornecedor. Você também pode colar o link completo da lista no campo URL."),
        color = FpColors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(18.dp))

    FpTextField(
        value = name.value,
        onValueChange = { name.value = it },
        label = tr("Nome da lista (opcional)"),
        placeholder = tr("Lista principal"),
        enabled = !state.connecting,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    FpTextField(
        value = server.value,
        onValueChange = { server.value = it; edit(it) },
        label = tr("URL do servidor"),
        placeholder = "http://servidor.com:8080",
        error = state.serverError,
        keyboardType = KeyboardType.Uri,
        enabled = !state.connecting,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    FpTextField(
        value = username.value,
        onValueChange = { username.value = it; edit(it) },
        label = tr("Usuário"),
        error = state.usernameError,
        enabled = !state.connecting,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    // The keyboard's Done action calls the same submit as the footer, so both paths send identical
    // values.
    FpTextField(
        value = password.value,
        onValueChange = { password.value = it; edit(it) },
        label = tr("Senha"),
        error = state.passwordError,
        singleLine = true,
        imeAction = ImeAction.Done,
        onSubmit = submit,
        enabled = !state.connecting,
        modifier = Modifier.fillMaxWidth(),
    )

    FormFooter(state = state, editing = editing != null, submit = submit)
}
