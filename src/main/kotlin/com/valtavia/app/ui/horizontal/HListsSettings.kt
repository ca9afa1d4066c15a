/*
 * Draws the two landscape screens for saved lists and for settings. HLists shows the saved lists
 * in a lazy column on the left and a device panel on the right. It passes a MutableState for the
 * list being managed down to the rows, so a row's tap or its options tile can store a list there;
 * HLists then shows ListActionsDialog for that list and clears the state after any dialog action.
 * HSettings keeps the chosen SettingsSection in its own state: the section list on the left writes
 * it, and the middle panel reads it to show that section next to account and device cards.
 */
package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.background
import com.valtavia.app.ui.vertical.appLocale
import java.text.SimpleDateFormat
import java.util.Date
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.data.SavedList
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.AccountState
import com.valtavia.app.ui.SettingsSection
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.components.QrCode
import com.valtavia.app.ui.components.ValtaViaLogo
import com.valtavia.app.ui.components.siteHost
import com.valtavia.app.ui.components.siteLinkFor
import com.valtavia.app.ui.lists.ListActionsDialog
import com.valtavia.app.ui.settings.ActionButton
import com.valtavia.app.ui.settings.InfoRow
import com.valtavia.app.ui.settings.SettingsActions
import com.valtavia.app.ui.settings.SettingsSectionContent
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.theme.FpRadius

/**
 * Lists screen entry point. It owns the "list being managed" state, renders the content over
 * FpBackground, and shows the actions dialog on top whenever that state holds a list. Every
 * callback except onBack, onAddList and onRefresh is reached either from a row tap or from the
 * dialog.
 */
@Composable
fun HLists(
    lists: List<SavedList>,
    active: SavedList?,
    account: AccountState,
    identity: DeviceIdentity?,
    onBack: () -> Unit,
    onActivate: (SavedList) -> Unit,
    onRename: (SavedList, String) -> Unit,
    onDelete: (SavedList) -> Unit,
    onEdit: (SavedList) -> Unit,
    onAddList: () -> Unit,
    onRefresh: () -> Unit,
    onAddWithCode: (() -> Unit)?,
    siteUrl: String?,
) {
    // List whose actions dialog is open, or null when no dialog is shown.
    val manageState = remember { mutableStateOf<SavedList?>(null) }
    // Delegated view of manageState, so the dialog callbacks below can read and reset it; the raw
    // MutableState is what goes to HListsContent and confirmRename.
    var manage by manageState
    FpBackground {
        // A row writes the chosen list into manageState, which opens its actions dialog.
        HListsContent(identity, onRefresh, onAddWithCode, siteUrl, lists, active, account, onActivate, onAddList, onBack, manageState)
    }
    // The dialog is composed only while manage is non-null, so setting manage to null from any
    // callback removes it on the next recomposition.
    manage?.let { l ->
        val hActive = l.id == active?.id
        // Each action first calls the caller's callback and then clears manage, closing the
        // dialog. Rename goes through confirmRename, which keeps the same order.
        ListActionsDialog(
            list = l, active = hActive, isTv = true,
            onDismiss = { manage = null },
            onActivate = { onActivate(l); manage = null },
            onEdit = { onEdit(l); manage = null },
            onRename = { name -> confirmRename(onRename, l, manageState, name) },
            onDelete = { onDelete(l); manage = null },
        )
    }
}

/**
 * Shared card container: a surface-coloured background and a 1dp border, both with the same 20dp
 * rounded shape, then 22dp inner padding. Content is laid out as a Column, so callers receive a
 * ColumnScope.
 */
@Composable
private fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier
            .background(FpColors.surface, RoundedCornerShape(20.dp))
            .border(1.dp, FpColors.border, RoundedCornerShape(20.dp))
            .padding(22.dp),
        content = content,
    )
}

/**
 * Two-column body of the lists screen. It is a BoxScope extension only so it can be called inside
 * FpBackground, and it forwards manage unchanged to buildListsColumn.
 */
@Composable
private fun BoxScope.HListsContent(
    identity: DeviceIdentity?,
    onRefresh: () -> Unit,
    onAddWithCode: (() -> Unit)?,
    siteUrl: String?,
    lists: List<SavedList>,
    active: SavedList?,
    account: AccountState,
    onActivate: (SavedList) -> Unit,
    onAddList: () -> Unit,
    onBack: () -> Unit,
    manage: MutableState<SavedList?>
) {
    // The 0.62 and 0.38 weights split the width left over after the 28dp gap. For example, with
    // 1000dp available and one 28dp gap, the columns get about 602dp and 370dp.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 36.dp, vertical = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalAlignment = Alignment.Top
    ) {
        // ---------- Coluna 1: lista de listas salvas ----------
        Column(
            Modifier
                .weight(0.62f)
                .fillMaxHeight()
        ) {
            // Header with the back button and the screen title and hint, placed above the list.
            Row(verticalAlignment = Alignment.CenterVertically) {
                HBackButton(onBack)
                Spacer(Modifier.width(18.dp))
                Column {
                    Text(
                        tr("Minhas listas"),
                        style = MaterialTheme.typography.displayMedium,
                        color = FpColors.textPrimary
                    )
                    Text(
                        tr("Toque numa lista para usar. Em Opções você edita os dados, renomeia ou remove."),
                        style = MaterialTheme.typography.bodyLarge,
                        color = FpColors.textSecondary
                    )
                }
            }
            Spacer(Modifier.height(22.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr("LISTAS SALVAS"),
                    style = MaterialTheme.typography.labelMedium,
                    color = FpColors.accent,
                    modifier = Modifier.weight(1f)
                )
                // Count pill with a singular form for exactly one list; any other size, including
                // 0, uses the "{0} listas" template with the number filled in, giving "0 listas"
                // for an empty list.
                Text(
                    if (lists.size == 1) tr("1 lista") else tr("{0} listas", lists.size),
                    style = MaterialTheme.typography.labelLarge,
                    color = FpColors.textPrimary,
                    modifier = Modifier
                        .background(FpColors.surface, RoundedCornerShape(99.dp))
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                )
            }
            Spacer(Modifier.height(12.dp))

            // Only this LazyColumn scrolls in the left column; the header rows above it stay
            // fixed. The 4dp content padding leaves room for focused items to draw outside their
            // bounds.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(4.dp)
            ) {
                // buildListsColumn adds its items to this LazyColumn, and manage lets an item mark
                // itself as the list being managed.
                buildListsColumn(
                    lists,
                    active,
                    account,
                    onActivate,
                    manage,
                    onAddList,
                )
            }
        }

        // ---------- Coluna 2: dispositivo + ações ----------
        DevicePanel(
            identity = identity,
            onRefresh = onRefresh,
            onAddWithCode = onAddWithCode,
            siteUrl = siteUrl,
            modifier = Modifier
                .weight(0.38f)
                .fillMaxHeight()
        )
    }
}

// Applies the new name and clears the list being managed.
private fun confirmRename(
    onRename: (SavedList, String) -> Unit,
    list: SavedList,
    manage: MutableState<SavedList?>,
    name: String
) {
    // The rename callback runs before the state is cleared, so the dialog stays open until the new
    // name has been handed off.
    onRename(list, name)
    manage.value = null
}

/**
 * One saved-list entry: a wide tile that uses or opens the list, and a fixed 110dp "Opções" tile
 * beside it. account is non-null only for the active list, which decides whether the subtitle
 * shows expiry or server label.
 */
@Composable
private fun ListRow(
    list: SavedList,
    inUse: Boolean,
    account: AccountState?,
    onClick: () -> Unit,
    onOptions: () -> Unit,
) {
  // The options tile beside the row opens the list's actions dialog.
  Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
    // Main tile takes all remaining width through weight(1f) and is at least 70dp tall, matching
    // the options tile so both line up.
    HFocusable(
        onClick = onClick,
        shape = RoundedCornerShape(FpRadius.card),
        modifier = Modifier.weight(1f).heightIn(min = 70.dp),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Square badge whose colour marks the list in use: primary when inUse, the raised
            // surface colour otherwise.
            Box(
                modifier = Modifier.size(54.dp)
                    .background(
                        if (inUse) FpColors.primary else FpColors.surfaceRaised,
                        RoundedCornerShape(16.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text("≡", color = Color.White, style = MaterialTheme.typography.headlineMedium)
            }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                // The name is kept to one line and cut with an ellipsis so a long name cannot push
                // the meta line or the "Usar" label out of the row.
                Text(list.name, color = FpColors.textPrimary, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The "EM USO" pill and its trailing spacer exist only for the list in use.
                    if (inUse) {
                        // Marca a lista em uso com um pill discreto.
                        Text(
                            tr("● EM USO"),
                            color = FpColors.success,
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.background(
                                FpColors.success.copy(alpha = 0.14f), RoundedCornerShape(8.dp),
                            ).padding(horizontal = 10.dp, vertical = 3.dp),
                        )
                        Spacer(Modifier.width(12.dp))
                    }
                    // Account details are read only when the state is Ready. Checking, Failed, or
                    // a null account (every inactive row) leave info null.
                    val info = (account as? AccountState.Ready)?.account
                    /** Uma só linha: usuário + vencimento (+ servidor se a conta ainda não carregou). */
                    val meta = listOfNotNull(
                        tr("Usuário {0}••••", list.username.take(4)),
                        info?.expiresAtEpochSeconds?.let { tr("Vence {0}", date(it)) },
                        list.serverLabel.takeIf { info == null },
                    ).joinToString("  ·  ")
                    // The meta line joins the non-null parts with " · ". For username "abcdef" it
                    // begins "Usuário abcd••••". With Ready account info it adds "Vence" and the
                    // expiry date when one is set, and the server label is left out. With no info,
                    // the expiry part is null and the server label is added instead. A username
                    // shorter than four characters is shown whole.
                    Text(
                        meta,
                        color = FpColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The "Usar" hint appears only on lists that are not in use, since tapping the list in
            // use opens its options instead.
            if (!inUse) {
                Text(tr("Usar"), color = FpColors.primaryBright, style = MaterialTheme.typography.titleSmall)
            }
        }
    }
    // The options tile always calls onOptions, whether or not the list is in use, so its dialog is
    // reachable for every row.
    HFocusable(onOptions, Modifier.width(110.dp).heightIn(min = 70.dp), RoundedCornerShape(FpRadius.card)) {
        Box(Modifier.heightIn(min = 70.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(tr("Opções"), color = FpColors.textPrimary, style = MaterialTheme.typography.titleSmall)
        }
    }
  }
}

// Column content of the device panel: the device identity, the access QR code and the list actions.
@Composable
private fun ColumnScope.DevicePanelContent(
    identity: DeviceIdentity?,
    siteUrl: String?,
    onAddWithCode: (() -> Unit)?,
    onRefresh: () -> Unit,
) {
    ValtaViaLogo(Modifier.align(Alignment.CenterHorizontally))
    Spacer(Modifier.height(14.dp))
    Text(tr("ESTE DISPOSITIVO"), color = FpColors.accent, style = MaterialTheme.typography.labelMedium)
    // A missing identity shows a dash instead of the MAC address.
    InfoRow(tr("Endereço MAC"), identity?.deviceId ?: "—")
    // The device key is shown muted when no site URL is known.
    InfoRow(tr("Chave do dispositivo"), identity?.deviceKey ?: "—", muted = siteUrl == null)
    // The site row appears only when a site URL exists, and it shows just the host from siteHost.
    if (siteUrl != null) InfoRow(tr("Site"), siteHost(siteUrl), muted = true)

    Spacer(Modifier.height(14.dp))
    // The QR code needs both a site URL and an identity to build its link. If either is missing,
    // an explanatory text is shown instead.
    if (siteUrl == null || identity == null) {
        Text(tr("Em breve você vai poder enviar a lista pelo site, com o MAC e a chave deste aparelho, sem digitar nada na TV."),
            color = FpColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The QR code encodes the link that siteLinkFor builds from the site URL and this
            // device's identity, drawn at 112dp.
            QrCode(siteLinkFor(siteUrl, identity), Modifier.size(112.dp))
            Spacer(Modifier.width(14.dp))
            Text(tr("Aponte a câmera do celular para o QR Code, ou abra o site e digite o MAC e a chave. A lista aparece aqui sozinha."),
                color = FpColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
    }

    Spacer(Modifier.height(14.dp))
    // With no onAddWithCode handler, the button is still shown but disabled with a no-op click, so
    // the panel layout does not change.
    if (onAddWithCode != null)
        ActionButton(tr("Adicionar com código de acesso"), onAddWithCode)
    else
        ActionButton(tr("Código de acesso (em breve)"), {}, enabled = false)
    Spacer(Modifier.height(10.dp))
    ActionButton(tr("Atualizar lista em uso"), onRefresh)

    Spacer(Modifier.height(14.dp))
    // Disclaimer box on a half-transparent background, top-aligned so the icon stays by the first
    // line when the text wraps.
    Row(
        Modifier.background(FpColors.background.copy(alpha = 0.5f), RoundedCornerShape(12.dp)).padding(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(Icons.Outlined.Shield, null, Modifier.size(18.dp), FpColors.success)
        Spacer(Modifier.width(10.dp))
        Text(
            tr("O ValtaVia é um reprodutor: ele não fornece canais, filmes ou séries. O conteúdo das listas é responsabilidade de quem as fornece."),
            color = FpColors.textSecondary, style = MaterialTheme.typography.bodySmall
        )
    }
}

// One focusable row per settings section; choosing a row makes it the shown section.
private fun LazyListScope.settingsList(sectionState: MutableState<SettingsSection>) {
    // One item per SettingsSection entry, in the enum's declared order. A click writes the section
    // into sectionState, and that recomposes the content pane in HSettings.
    items(SettingsSection.entries.size) { i ->
        val s = SettingsSection.entries[i]
        // The row is marked selected when its section equals the current state value, so exactly
        // one row is highlighted.
        HFocusable(
            { sectionState.value = s },
            Modifier.fillMaxWidth().height(60.dp),
            RoundedCornerShape(16.dp),
            selected = s == sectionState.value,
            focusedScale = 1.02f,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The letter badge switches to a translucent white background and white letter on
                // the selected row, and uses the raised surface colour with the accent letter
                // otherwise.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .background(
                            if (s == sectionState.value) Color.White.copy(alpha = 0.2f) else FpColors.surfaceRaised,
                            RoundedCornerShape(10.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        s.letter,
                        color = if (s == sectionState.value) Color.White else FpColors.accent,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                Spacer(Modifier.width(14.dp))
                Text(
                    tr(s.label),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    "\u203a",
                    color = FpColors.textSecondary,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
    }
}

/**
 * Content of the middle settings pane: the translated section label as a heading, then the
 * controls for that section from SettingsSectionContent.
 */
@Composable
private fun ColumnScope.sectionContentItem(
    section: SettingsSection,
    actions: SettingsActions,
) {
    Text(
        tr(section.label),
        color = FpColors.textPrimary,
        style = MaterialTheme.typography.headlineMedium,
    )
    Spacer(Modifier.height(14.dp))
    // SettingsSectionContent receives the same actions object as the side cards, so all three
    // panes work on one set of settings state.
    SettingsSectionContent(section, actions)
}

/** The "Conta" card: plan, registration date and expiry of the account. */
@Composable
private fun ColumnScope.accountInfoItem(actions: SettingsActions) {
    Text(
        tr("Conta"),
        color = FpColors.textPrimary,
        style = MaterialTheme.typography.titleLarge,
    )
    // Every AccountState case is handled. Checking and Failed show one plan row each, marked last;
    // Ready shows the plan plus dates.
    when (val account = actions.account) {
        AccountState.Checking -> InfoRow(tr("Plano"), tr("Conferindo…"), isLast = true)
        is AccountState.Failed -> InfoRow(tr("Plano"), tr("Com problema"), FpColors.live, isLast = true)
        is AccountState.Ready -> {
            val acc = account.account
            // A trial account shows "Teste" and any other ready account shows "Ativo", both in the
            // success colour.
            InfoRow(tr("Plano"), if (acc.isTrial) tr("● Teste") else tr("● Ativo"), FpColors.success)
            // The registration row is left out entirely when the account has no creation time.
            acc.createdAtEpochSeconds?.let { InfoRow(tr("Registrado em"), date(it)) }
            // A missing expiry is shown as "Sem vencimento" instead of leaving the row out, so
            // "Válido até" is always the last row here.
            val fim = acc.expiresAtEpochSeconds?.let { date(it) } ?: tr("Sem vencimento")
            InfoRow(tr("Válido até"), fim, isLast = true)
        }
    }
}

/** The "Dispositivo" card: device identity, license and app version. */
@Composable
private fun ColumnScope.deviceInfoItem(actions: SettingsActions) {
    Text(
        tr("Dispositivo"),
        color = FpColors.textPrimary,
        style = MaterialTheme.typography.titleLarge,
    )
    // The MAC address and key fall back to a dash when there is no identity.
    InfoRow(tr("Endereço MAC"), actions.identity?.deviceId ?: "—")
    // The licence row is shown only when actions.license is non-null.
    actions.license?.let { InfoRow(tr("Licença"), it) }
    InfoRow(tr("Versão do app"), actions.versionName)
    InfoRow(tr("Chave"), actions.identity?.deviceKey ?: "—", isLast = true)
}

/**
 * Settings screen with a fixed header and three panes: section list (0.30), selected section
 * content (0.40), and account and device cards (0.30). The panes share the width left after the
 * two 22dp gaps. Only the section choice is held here; everything else comes from actions.
 */
@Composable
fun HSettings(
    initial: SettingsSection,
    actions: SettingsActions,
    onBack: () -> Unit,
) {
    // Seeded from initial on first composition only. Because remember has no key, a later change
    // to initial does not reset the chosen section.
    val sectionState = remember { mutableStateOf(initial) }
    FpBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 36.dp, vertical = 20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                HBackButton(onBack)
                Spacer(Modifier.width(18.dp))
                Text(
                    text = tr("Ajustes"),
                    color = FpColors.textPrimary,
                    style = MaterialTheme.typography.displayMedium,
                )
            }
            Spacer(Modifier.height(18.dp))
            // Three panes: section list, selected section content, details.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The item-building lambda is remembered against the state object, so the
                // LazyColumn gets the same content lambda on each recomposition while that state
                // object stays the same.
                val sectionItems = remember(sectionState) {
                    { scope: LazyListScope ->
                        scope.settingsList(sectionState)
                    }
                }
                // The section list scrolls lazily on its own, independent of the two scrolling
                // panes beside it.
                LazyColumn(
                    modifier = Modifier
                        .weight(0.30f)
                        .fillMaxHeight(),
                    contentPadding = PaddingValues(4.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    content = { sectionItems(this) },
                )

                // The content pane has its own scroll state, so long sections scroll here without
                // moving the section list or the cards.
                Panel(
                    modifier = Modifier
                        .weight(0.40f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                ) {
                    sectionContentItem(
                        section = sectionState.value,
                        actions = actions,
                    )
                }

                // The right column scrolls as a whole, so the account and device cards move
                // together, 18dp apart.
                Column(
                    modifier = Modifier
                        .weight(0.30f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    Panel(modifier = Modifier.fillMaxWidth()) {
                        accountInfoItem(actions)
                    }
                    Panel(modifier = Modifier.fillMaxWidth()) {
                        deviceInfoItem(actions)
                    }
                }
            }
        }
    }
}

// Builds the lazy column of saved lists followed by the trailing add-list button.
private fun LazyListScope.buildListsColumn(
  lists: List<SavedList>,
  active: SavedList?,
  account: AccountState,
  onActivate: (SavedList) -> Unit,
  manage: MutableState<SavedList?>,
  onAddList: () -> Unit,
) {
  // Items are keyed by list id through listKey, so a row keeps its remembered click lambdas when
  // lists are reordered, added or removed.
  items(lists.size, key = { listKey(lists, it) }) { i ->
    val l = lists[i]
    // onClick is re-remembered when the list, the active list or onActivate changes, because
    // onActivateList decides between opening options and activating from those values. onOptions
    // depends only on the list.
    ListRow(
      list = l,
      inUse = l.id == active?.id,
      // Only the active list shows the account state.
      account = if (l.id == active?.id) account else null,
      onClick = remember(l, active, onActivate) {
        { onActivateList(l, active, onActivate, manage) }
      },
      onOptions = remember(l) { { openListOptions(l, manage) } },
    )
  }
  // The trailing add-list tile has the fixed key "add" and a transparent container, and it always
  // comes after the saved lists.
  item(key = "add") {
    HFocusable(
      onClick = onAddList,
      modifier = Modifier.fillMaxWidth().height(80.dp),
      shape = RoundedCornerShape(20.dp),
      containerColor = Color.Transparent,
    ) {
      Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(
          Icons.Filled.Add,
          contentDescription = null,
          tint = FpColors.accent,
          modifier = Modifier.size(28.dp),
        )
        Spacer(Modifier.width(16.dp))
        Text(
          tr("Adicionar lista"),
          color = FpColors.textPrimary,
          fontSize = 18.sp,
        )
      }
    }
  }
}

// Keys are the list ids, unique among the saved lists.
private fun listKey(lists: List<SavedList>, index: Int): Any = lists[index].id

// Tapping the list in use opens its options; any other list becomes the one in use.
private fun onActivateList(list: SavedList, active: SavedList?, onActivate: (SavedList) -> Unit, manage: MutableState<SavedList?>) {
    // With no active list, the comparison is false, so any tap goes to onActivate.
    if (list.id == active?.id) manage.value = list else onActivate(list)
}

/**
 * Storing the list in the shared state is all that opening its dialog takes; HLists reacts to the
 * change.
 */
private fun openListOptions(list: SavedList, manage: MutableState<SavedList?>) {
    manage.value = list
}

/**
 * Epoch seconds are multiplied by 1000 because Date takes milliseconds. The pattern gives
 * two-digit day and month and a four-digit year in appLocale. No time zone is set, so the JVM
 * default zone decides which day a moment falls on.
 */
private fun date(epochSeconds: Long): String =
    SimpleDateFormat("dd/MM/yyyy", appLocale).format(Date(epochSeconds * 1000))

/** The device panel of the lists screen: identity, the site's QR code and the list actions; it scrolls on its own. */
@Composable
private fun DevicePanel(
    identity: DeviceIdentity?,
    onRefresh: () -> Unit,
    onAddWithCode: (() -> Unit)?,
    siteUrl: String?,
    modifier: Modifier,
) {
    // The caller's modifier, carrying weight and fillMaxHeight, comes before verticalScroll, so
    // the scroll viewport is bounded by the column height and the panel's content scrolls inside
    // it.
    Panel(modifier.verticalScroll(rememberScrollState())) {
        DevicePanelContent(identity, siteUrl, onAddWithCode, onRefresh)
    }
}
