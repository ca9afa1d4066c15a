/*
 * Builds the screen for connecting or editing a channel list, with three ways in: a server URL
 * with user and password, an access code, or sending the list from a website. ListSetupScreen
 * picks the starting method and works out which methods may be chosen. It also bundles state and
 * callbacks into a SetupForms value. MethodSection or WhiteLabelSetupForm then lays out the
 * picker, and MethodContentBody dispatches to the chosen method's form. Each form keeps its own
 * field text and reads ListSetupState only for errors and the connecting flag. Edits are reported
 * through onEdited and submissions through onConnect or onConnectWithCode.
 */
package com.valtavia.app.ui.onboarding

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.data.SavedList
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.ListSetupState
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.components.FpBadge
import com.valtavia.app.ui.components.FpCard
import com.valtavia.app.ui.components.FpPrimaryButton
import com.valtavia.app.ui.components.FpSecondaryButton
import com.valtavia.app.ui.components.FpTextField
import com.valtavia.app.ui.components.QrCode
import com.valtavia.app.ui.components.ValtaViaLogo
import com.valtavia.app.ui.components.fpCardShape
import com.valtavia.app.ui.components.siteHost
import com.valtavia.app.ui.components.siteLinkFor
import com.valtavia.app.ui.theme.FpColors

/**
 * Entry composable for list setup. codeAvailable gates the access-code method and siteUrl gates
 * the site method. A non-null onCancel adds a cancel button and changes the title when not
 * editing.
 */
@Composable
fun ListSetupScreen(
    state: ListSetupState,
    onConnect: (name: String, host: String, user: String, pass: String) -> Unit,
    onConnectWithCode: (name: String, code: String, user: String, pass: String) -> Unit,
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
    // True only for AccessCode when the code is available and no site URL is given; in that case
    // the picker is dropped and the access-code form shows alone. The lambda captures
    // codeAvailable and siteUrl, so it is remembered with both as keys and rebuilt when either
    // changes.
    val byCode = remember(codeAvailable, siteUrl) {
        { m: SetupMethod ->
            m == SetupMethod.AccessCode && codeAvailable && siteUrl == null
        }
    }
    // The choice survives recomposition and configuration change, and resets when another list is
    // edited or startWithCode changes. Example: codeAvailable true while editing a list whose
    // partnerCode is set gives AccessCode. With codeAvailable false it is always UserPassword,
    // whatever startWithCode says.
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
    // method is not keyed on codeAvailable, so if the code becomes unavailable during an edit,
    // this still forces UserPassword when there is no choice.
    val selectedMethod = if (methods.isEmpty()) SetupMethod.UserPassword else method
    // One bundle of state, callbacks, the edited list, site URL and device identity, handed down
    // so each form reads only what it needs.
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
            // Example: codeAvailable true, siteUrl null and startWithCode true give selectedMethod
            // AccessCode, so byCode holds and only the access-code form shows. The same case with
            // a siteUrl goes through MethodSection with the picker.
            if (byCode(selectedMethod)) {
                WhiteLabelSetupForm(formsCtx)
            } else {
                // available lets the picker badge a method and lets the body swap in a coming-soon
                // panel when the method's prerequisite is missing.
                MethodSection(
                    methods = methods,
                    selectedMethod = selectedMethod,
                    onSelect = { method = it },
                    editing = editing,
                    formsCtx = formsCtx,
                    available = { isSetupMethodAvailable(codeAvailable, siteUrl, it) },
                )
            }
        }
    }
}

/**
 * The method picker and the chosen method's form. On a wide screen (600dp or more across) one row
 * per method sits beside the form; otherwise a scrolling row of chips stands above it. With no
 * methods to choose (editing without the code) only the user and password form shows.
 */
@Composable
private fun MethodSection(
    methods: List<SetupMethod>,
    selectedMethod: SetupMethod,
    onSelect: (SetupMethod) -> Unit,
    editing: SavedList?,
    formsCtx: SetupForms,
    available: (SetupMethod) -> Boolean,
) {
    // methods is empty only when editing without the code, and selectedMethod is then
    // UserPassword.
    if (methods.isEmpty()) {
        MethodContent(selectedMethod, available(selectedMethod), formsCtx)
        return
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // maxWidth is the width given to this box, not the screen's, so the switch follows the
        // space left after the outer 24dp padding on each side.
        if (maxWidth >= 600.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                // The 0.4 and 0.6 weights split the width left after the 32dp gap. At exactly
                // 600dp that is about 227dp for the picker and 341dp for the form.
                Column(Modifier.weight(0.4f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    methods.forEach { m -> MethodRow(m, available(m), selectedMethod == m, onClick = { onSelect(m) }) }
                }
                Column(Modifier.weight(0.6f)) {
                    MethodContent(selectedMethod, available(selectedMethod), formsCtx)
                }
            }
        } else {
            Column {
                // The chips scroll sideways instead of wrapping, so every method stays reachable
                // however narrow the screen is.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    methods.forEach { m -> MethodChip(m, available(m), selectedMethod == m, onClick = { onSelect(m) }) }
                }
                Spacer(Modifier.height(20.dp))
                MethodContent(selectedMethod, available(selectedMethod), formsCtx)
            }
        }
    }
}

/**
 * A build tied to one provider (code client present, no site): the access-code form alone, with
 * no method picker.
 */
@Composable
private fun WhiteLabelSetupForm(forms: SetupForms) {
    // available is passed as true because this path is reached only when byCode held, and that
    // needs codeAvailable.
    MethodContent(SetupMethod.AccessCode, available = true, forms = forms)
}

/**
 * Logo with an optional cancel button, then a title and a subtitle. The title checks editing
 * first, so an edit with onCancel set still reads "Editar lista". Outside editing, a cancel
 * callback gives "Adicionar lista" and its absence gives "Configurar lista".
 */
@Composable
private fun Header(onCancel: (() -> Unit)?, editing: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the logo the row's spare width, pushing the cancel button to the end.
        ValtaViaLogo(
            modifier = Modifier.weight(1f),
            fontSize = MaterialTheme.typography.headlineMedium.fontSize,
        )
        if (onCancel != null) {
            FpSecondaryButton(tr("Cancelar"), onClick = onCancel)
        }
    }
    // These children land directly in the caller's Column, whose 20dp spacing is added around each
    // Spacer here too.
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

/**
 * Full-width card for the wide layout; selected drives both the card highlight and the filled icon
 * tile.
 */
@Composable
private fun MethodRow(method: SetupMethod, available: Boolean, selected: Boolean, onClick: () -> Unit) {
    FpCard(onClick, Modifier.fillMaxWidth(), selected = selected, contentPadding = PaddingValues(18.dp, 16.dp)) {
        methodRowContent(method, selected, available)
    }
}

@Composable
private fun MethodChip(method: SetupMethod, available: Boolean, selected: Boolean, onClick: () -> Unit) {
    // A 999dp radius is larger than half the chip's height, so the rounded ends meet and the chip
    // is pill-shaped.
    FpCard(onClick, selected = selected, shape = RoundedCornerShape(999.dp), contentPadding = PaddingValues(16.dp, 10.dp)) {
        MethodChipContent(method, selected, available)
    }
}

/**
 * 40dp rounded tile. When highlighted it uses the primary fill with a textPrimary glyph, otherwise
 * a raised surface with an accent glyph. The icon has no content description, so the label beside
 * it names the method.
 */
@Composable private fun MethodIcon(icon: ImageVector, highlighted: Boolean) {
    val bg = if (highlighted) FpColors.primary else FpColors.surfaceRaised; Box(Modifier.size(40.dp).background(bg, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(22.dp), tint = if (highlighted) FpColors.textPrimary else FpColors.accent)
    }
}

/**
 * Card frame shared by every method's body; the 24dp inner margin comes from MethodContentBody.
 */
@Composable private fun MethodContent(method: SetupMethod, available: Boolean, forms: SetupForms) {
    Surface(Modifier.fillMaxWidth(), shape = fpCardShape, color = FpColors.surface, border = BorderStroke(1.dp, FpColors.border)) {
        MethodContentBody(method, forms, available)
    }
}

/**
 * Server URL form. Its fields are emitted straight into MethodContentBody's Column, and submit
 * passes the four texts as typed, with no trimming here.
 */
@Composable
private fun UserPasswordForm(
    state: ListSetupState,
    onConnect: (name: String, server: String, username: String, password: String) -> Unit,
    onEdited: () -> Unit,
    editing: SavedList?,
) {
    val name = rememberSaveable(editing?.id) { mutableStateOf(editing?.name.orEmpty()) }
    // All trailing slashes are dropped, but only when loading a saved URL: one ending in two
    // slashes shows without either. Every field is keyed by editing?.id, so editing another list
    // reloads all four.
    val server = rememberSaveable(editing?.id) { mutableStateOf(editing?.serverUrl?.trimEnd('/').orEmpty()) }
    val username = rememberSaveable(editing?.id) { mutableStateOf(editing?.username.orEmpty()) }
    val password = rememberSaveable(editing?.id) { mutableStateOf(editing?.password.orEmpty()) }

    // Reads the state holders when invoked, so the button and the keyboard's Done action both send
    // the latest text.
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

    // Every field is disabled while state.connecting is true, so text cannot change during a
    // pending connect.
    FpTextField(
        value = name.value,
        onValueChange = { name.value = it },
        label = tr("Nome da lista (opcional)"),
        placeholder = tr("Lista principal"),
        enabled = !state.connecting,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    // Server, user and password edits store the new text and then call onEdited; the argument
    // passed to edit is ignored.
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
    // Done on the keyboard runs submit, the same as the footer button.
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

    // The footer reads generalError and connecting from the same state; editing only changes the
    // button label.
    FormFooter(state = state, editing = editing != null, submit = submit)
}

// Access code form: keeps its fields in saveable state, keyed by the list being edited,
// and hands the entered values to the connect callback.
@Composable
private fun AccessCodeForm(
    forms: SetupForms,
) {
    val state = forms.state
    val editing = forms.editing
    // Keyed by editing?.id like UserPasswordForm, and the code starts from the edited list's saved
    // partnerCode.
    var name by rememberSaveable(editing?.id) { mutableStateOf(editing?.name.orEmpty()) }
    var code by rememberSaveable(editing?.id) { mutableStateOf(editing?.partnerCode.orEmpty()) }
    var username by rememberSaveable(editing?.id) { mutableStateOf(editing?.username.orEmpty()) }
    var password by rememberSaveable(editing?.id) { mutableStateOf(editing?.password.orEmpty()) }

    // The delegated properties are read when submit runs, so it sends the current name, code, user
    // and password.
    val submit = {
        forms.onConnectWithCode(name, code, username, password)
    }

    // Called whenever a credential field changes.
    val edit: (String) -> Unit = { field -> accessCodeFormEdited(forms, field) }

    Text(tr("Código de acesso"), color = FpColors.textPrimary, style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(4.dp))
    Text(
        tr("Digite o código de acesso enviado pelo seu fornecedor, junto com o seu usuário e senha. Não precisa da URL do servidor."),
        color = FpColors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(18.dp))
    FpTextField(
        value = name,
        onValueChange = { name = it },
        label = tr("Nome da lista (opcional)"),
        modifier = Modifier.fillMaxWidth(),
        placeholder = tr("Nome do fornecedor"),
        enabled = !state.connecting,
    )
    Spacer(Modifier.height(8.dp))
    // Example: pasting 30 characters keeps the first 24 and drops the last 6. Typing past the cap
    // still reports an edit.
    FpTextField(
        value = code,
        onValueChange = {
            // The stored code is capped at 24 characters.
            code = it.take(24)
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
    // Masked through isPassword; Done on the keyboard runs submit.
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
        onSubmit = submit,
        enabled = !state.connecting,
    )
    FormFooter(state = state, editing = (editing != null), submit = submit)
}

// Footer of the setup form, with its error banner and submit button,
// and the placeholder shown for the access code.
@Composable
private fun FormFooter(
    state: ListSetupState,
    editing: Boolean,
    submit: () -> Unit,
) {
    // The banner and its spacer appear only when generalError is non-null.
    state.generalError?.let { msg ->
        Spacer(Modifier.height(12.dp))
        // The banner background is the live colour at 12% opacity, with the icon tinted in the
        // full colour.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(FpColors.live.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.ErrorOutline, contentDescription = null, tint = FpColors.live)
            Spacer(Modifier.width(10.dp))
            Text(msg, color = FpColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
        }
    }

    Spacer(Modifier.height(20.dp))
    // connecting is checked first, so during a connect the label reads "Conectando…" even when
    // editing; the same flag is passed as loading.
    FpPrimaryButton(
        text = when {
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
 * Shown for AccessCode when codeAvailable is false.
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

// SiteInfo presents the site address, the QR code when a device identity exists,
// the device MAC and key, and a waiting indicator while the list is awaited.
@Composable
private fun SiteInfo(siteUrl: String, identity: DeviceIdentity?) {
    Text(tr("Pelo site"), style = MaterialTheme.typography.titleLarge, color = FpColors.textPrimary)
    Spacer(Modifier.height(4.dp))
    Text(
        tr("Aponte a câmera do celular para o QR Code, ou abra o site e digite o MAC e a chave. A lista aparece aqui sozinha."),
        style = MaterialTheme.typography.bodySmall, color = FpColors.textSecondary,
    )
    Spacer(Modifier.height(18.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Without an identity, the QR code and its gap are left out and the text column takes the
        // whole row.
        if (identity != null) {
            QrCode(link = siteLinkFor(siteUrl, identity), modifier = Modifier.size(150.dp))
            Spacer(Modifier.width(20.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(tr("SITE"), style = MaterialTheme.typography.labelMedium, color = FpColors.accent)
            Text(siteHost(siteUrl), style = MaterialTheme.typography.titleSmall, color = FpColors.textPrimary)
            Spacer(Modifier.height(10.dp))
            Text(tr("ENDEREÇO MAC"), style = MaterialTheme.typography.labelMedium, color = FpColors.accent)
            // Missing identity values show a dash; the MAC stays on one line without wrapping.
            Text(
                identity?.deviceId ?: "—",
                style = MaterialTheme.typography.titleSmall, color = FpColors.textPrimary,
                maxLines = 1, softWrap = false,
            )
            Spacer(Modifier.height(10.dp))
            Text(tr("CHAVE DO DISPOSITIVO"), style = MaterialTheme.typography.labelMedium, color = FpColors.accent)
            Text(
                identity?.deviceKey ?: "—",
                style = MaterialTheme.typography.titleMedium, color = FpColors.textPrimary,
            )
        }
    }
    Spacer(Modifier.height(18.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // No progress value is given, so the indicator spins indefinitely; it shows whenever
        // SiteInfo is on screen.
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = FpColors.primaryBright)
        Spacer(Modifier.width(10.dp))
        Text(
            tr("Aguardando a lista enviada pelo site…"),
            style = MaterialTheme.typography.bodyMedium, color = FpColors.textSecondary,
        )
    }
}

// Placeholder for the site method: a header with an EM BREVE badge and a short explanation.
@Composable
private fun SiteComingSoon() {
    // Shown when Site is selected but siteUrl is null.
    ComingSoonHeader(tr("Pelo site"))
    Spacer(modifier = Modifier.height(16.dp))
    val s = tr("Em breve você vai poder enviar a lista pelo site, com o MAC e a chave deste aparelho, sem digitar nada na TV.")
    Text(
        text = s,
        color = com.valtavia.app.ui.theme.FpColors.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Title and EM BREVE badge; weight(1f) on the title pushes the badge to the row's end.
 */
@Composable
private fun ComingSoonHeader(title: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = com.valtavia.app.ui.theme.FpColors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
        )
        FpBadge(tr("EM BREVE"), FpColors.warning)
    }
}

/**
 * UserPassword is always usable, AccessCode needs codeAvailable, and Site needs a non-null
 * siteUrl. The when is an expression with no else, so a new SetupMethod value stops compilation
 * until it is handled here.
 */
private fun isSetupMethodAvailable(codeAvailable: Boolean, siteUrl: String?, it: SetupMethod): Boolean {
    return when (it) {
        SetupMethod.UserPassword -> true
        SetupMethod.AccessCode -> codeAvailable
        SetupMethod.Site -> siteUrl != null
    }
}

/**
 * Row body for the wide picker. selected fills the icon tile, and an unavailable method gets an EM
 * BREVE badge at the end. Title and subtitle both pass through tr.
 */
@Composable private fun ColumnScope.methodRowContent(method: SetupMethod, selected: Boolean, available: Boolean) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        MethodIcon(method.icon, selected)
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(tr(method.title), color = FpColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            Text(tr(method.subtitle), color = FpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        if (!available) FpBadge(tr("EM BREVE"), FpColors.warning)
    }

/** MethodChip — ícone 18 + gap 8 + label. */
@Composable
private fun ColumnScope.MethodChipContent(method: SetupMethod, selected: Boolean, available: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // selected only changes the icon tint to primaryBright; the label colour stays the same.
        Icon(
            method.icon, null, Modifier.size(18.dp),
            tint = if (selected) FpColors.primaryBright else FpColors.textSecondary,
        )
        Spacer(Modifier.width(8.dp))
        Text(tr(method.title), style = MaterialTheme.typography.labelLarge, color = FpColors.textPrimary)
        // An unavailable method gets a badge after an extra 8dp gap, which widens the chip.
        if (!available) {
            Spacer(Modifier.width(8.dp))
            FpBadge(tr("EM BREVE"), FpColors.warning)
        }
    }
}

/** Corpo do conteúdo: padding 24. */
@Composable
private fun MethodContentBody(method: SetupMethod, forms: SetupForms, available: Boolean) {
    Column(modifier = Modifier.padding(24.dp)) {
        // Example: Site selected with siteUrl null makes available false, so SiteComingSoon shows.
        // The siteUrl check is repeated so it can be passed on as a non-null String.
        when (method) {
            SetupMethod.UserPassword -> UserPasswordForm(forms.state, forms.onConnect, forms.onEdited, forms.editing)
            // AccessCode falls back to AccessCodeComingSoon when available is false.
            SetupMethod.AccessCode -> if (available) AccessCodeForm(forms) else AccessCodeComingSoon()
            SetupMethod.Site -> if (available && forms.siteUrl != null) SiteInfo(forms.siteUrl, forms.identity) else SiteComingSoon()
        }
    }
}

/**
 * Ignores the field name it is given and forwards to onEdited, so a change to any credential field
 * is reported the same way.
 */
private fun accessCodeFormEdited(
    forms: SetupForms,
    it: String,
) {
    forms.onEdited()
}
