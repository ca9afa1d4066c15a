package com.valtavia.app.ui.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.FpTextField
import com.valtavia.app.ui.theme.FpColors

// Access code form: keeps its fields in saveable state, keyed by the list being edited,
// and hands the entered values to the connect callback.
@Composable
private fun AccessCodeForm(
    forms: SetupForms,
) {
    val state = forms.state
    val editing = forms.editing
    // Keying on editing?.id resets all four fields to the values of the newly edited list whenever
    // it changes, and starts them empty when no list is being edited. Saveable state keeps typed
    // input across configuration changes.
    var name by rememberSaveable(editing?.id) { mutableStateOf(editing?.name.orEmpty()) }
    var code by rememberSaveable(editing?.id) { mutableStateOf(editing?.partnerCode.orEmpty()) }
    var username by rememberSaveable(editing?.id) { mutableStateOf(editing?.username.orEmpty()) }
    var password by rememberSaveable(editing?.id) { mutableStateOf(editing?.password.orEmpty()) }

    // The Done key on the password field and the footer share this lambda, so both send the same
    // current values.
    val submit = {
        forms.onConnectWithCode(name, code, username, password)
    }

    // Called whenever a credential field changes.
    val edit: (String) -> Unit = { field -> forms.onClearError(field) }

    Text(tr("Código de acesso"), color = FpColors.textPrimary, style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(4.dp))
    Text(
        tr("Digite o código de acesso enviado pelo seu fornecedor, junto com o seu usuário e senha. Não precisa da URL do servidor."),
        color = FpColors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(18.dp))
    // The name is optional and shows no error, so changing it clears nothing.
    FpTextField(
        value = name,
        onValueChange = { name = it },
        label = tr("Nome da lista (opcional)"),
        modifier = Modifier.fillMaxWidth(),
        placeholder = tr("Nome do fornecedor"),
        enabled = !state.connecting,
    )
    Spacer(Modifier.height(8.dp))
    // Every field is disabled while a connection is in progress. Typing here clears only the code
    // error.
    FpTextField(
        value = code,
        onValueChange = {
            code = it
            edit("code")
        },
        label = tr("Código de acesso"),
        modifier = Modifier.fillMaxWidth(),
        placeholder = "ABCD-1234",
        error = state.codeError,
        keyboardType = KeyboardType.Ascii,
        enabled = !state.connecting,
    )
    Spacer(Modifier.height(8.dp))
    FpTextField(
        value = username,
        onValueChange = {
            username = it
            edit("username")
        },
        label = tr("Usuário"),
        modifier = Modifier.fillMaxWidth(),
        error = state.usernameError,
        enabled = !state.connecting,
    )
    Spacer(Modifier.height(8.dp))
    FpTextField(
        value = password,
        onValueChange = {
            password = it
            edit("password")
        },
        label = tr("Senha"),
        modifier = Modifier.fillMaxWidth(),
        isPassword = true,
        error = state.passwordError,
        imeAction = ImeAction.Done,
        onImeAction = submit,
        enabled = !state.connecting,
    )
    FormFooter(state = state, editing = (editing != null), submit = submit)
}
