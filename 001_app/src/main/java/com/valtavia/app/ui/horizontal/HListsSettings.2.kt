package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.data.SavedList
import com.valtavia.app.ui.AccountState
import com.valtavia.app.ui.SettingsSection
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.settings.SettingsActions
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.vertical.appLocale
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Stored values are in seconds and Date expects milliseconds, so 1_700_000_000 becomes
 * 1_700_000_000_000. The day comes first and month names are not used, so appLocale has little
 * effect on the output.
 */
private fun date(epochSeconds: Long): String =
    SimpleDateFormat("dd/MM/yyyy", appLocale).format(Date(epochSeconds * 1000))

// ── LISTS ────────────────────────────────────────────
@Composable
private fun HLists(
    vm: AppViewModel,
    active: SavedList?,
    onActivate: (SavedList) -> Unit,
    onFavorites: () -> Unit,
    onHistory: () -> Unit,
    initialAdding: Boolean = false,
    onExitAdd: () -> Unit = {},
) {
    val account by vm.account.collectAsStateWithLifecycle()
    val lists = account.lists
    // This holds the list whose management was requested, or null for none. Tapping the list in
    // use and the options tile both set it.
    var manage by remember { mutableStateOf<SavedList?>(null) }
    // This is seeded from initialAdding only on first composition. Later changes to the parameter
    // are ignored until HLists leaves composition.
    val adding = remember { mutableStateOf(initialAdding) }
    // The create action disappears once there are 20 lists. With 20 or more, no "NOVA LISTA" is
    // offered, though the form can still open if initialAdding is true.
    TabScaffold(
        title = "COLEÇÕES",
        sub = "LISTAS · FAVORITOS · HISTÓRICO",
        action = if (lists.size < 20) "NOVA LISTA" else null,
        onAction = { adding.value = true },
    ) {
        // While adding, the form is drawn above the carousel, and the lists stay visible and
        // focusable.
        if (adding.value) {
            CreateListForm(
                onCancel = { adding.value = false; onExitAdd() },
                onSubmit = { n, k ->
                    vm.addList(n, k)
                    adding.value = false
                    // Se abriu já no modo de criação, sai dele depois de criar.
                    if (initialAdding) onExitAdd()
                },
            )
        }
        // Items are keyed by id, so an item keeps its identity when lists reorder or one is
        // removed.
        FocusCarousel(
            lists,
            { lists[it].id },
            itemSpacing = 10.dp,
        ) { l, _ ->
            val selected = l.id == active?.id
            ListRow(
                list = l,
                inUse = selected,
                account = account,
                // Tocar na lista em uso abre o gerenciamento; nas outras, ativa.
                onClick = { if (l.id == active?.id) manage = l else onActivate(l) },
                onOptions = { manage = l },
            )
        }
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The counts are read from vm on each recomposition and are not observed as state, so
            // they refresh only when something else recomposes this screen.
            FilterChip(
                "FAVORITOS",
                "${vm.favoritePrefs().size}",
                Modifier.weight(1f).height(56.dp),
                compact = true,
                onClick = onFavorites,
            )
            FilterChip(
                "HISTÓRICO",
                "${vm.history().size}",
                Modifier.weight(1f).height(56.dp),
                compact = true,
                onClick = onHistory,
            )
        }
    }
}

@Composable
private fun ListRow(
    list: SavedList,
    inUse: Boolean,
    account: AccountState,
    onClick: () -> Unit,
    onOptions: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().height(96.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The main tile takes whatever width the fixed 110dp options tile leaves.
        HFocusable(
            onClick,
            Modifier.weight(1f).fillMaxHeight(),
            RoundedCornerShape(20.dp),
            borderColor = if (inUse) FpColors.primaryBright else FpColors.border,
            scale = 1.02f,
        ) {
            val cm = FpColors.LocalContentColors.current
            Column(
                Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        listOf(if (inUse) FpColors.primary.copy(cm.wash) else FpColors.surfFaint, FpColors.Surf1),
                    ),
                ).padding(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        list.name,
                        color = if (inUse) FpColors.primaryBright else FpColors.inkOnWash,
                        fontSize = sp(14),
                        letterSpacing = 1.2.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = mono,
                        modifier = Modifier.weight(1f),
                    )
                    if (inUse) {
                        Block(
                            "EM USO",
                            FpColors.primary,
                            if (cm.invert) FpColors.AppBg else androidx.compose.ui.graphics.Color.White,
                            fontSize = 9,
                            modifier = Modifier.height(14.dp),
                        )
                    }
                }
                // This recomputes only when account, list id or inUse change, not on every
                // recomposition of the row.
                val ds = remember(account, list.id, inUse) {
                    devicesFor(account.providers, list.followDevice, list.username, list.serverUrl)
                }
                // A lista em uso mostra a origem grande; as demais só as listras de dispositivo pequenas.
                Row(
                    Modifier.padding(top = 10.dp).fillMaxWidth().height(if (inUse) 32.dp else 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(if (inUse) 6.dp else 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // There are three cases. An active list with no devices shows one summary
                    // item. An inactive list with no devices shows three empty placeholder
                    // stripes. Otherwise up to eight devices are shown, as items or stripes.
                    if (inUse && ds.isEmpty()) {
                        // Lista local: a própria lista é a origem.
                        AgendaItem(
                            "ULTRA HD · 4K HDR · ${list.itemKind.name} · ${list.itemCount} ITENS",
                            0,
                            onShort = true,
                            modifier = Modifier.fillMaxHeight(),
                        )
                    } else if (ds.isEmpty()) repeat(3) { i -> DeviceStripe("", 0, i) }
                    else ds.take(8).forEachIndexed { i, d ->
                        if (inUse) {
                            AgendaItem(
                                d.title,
                                0,
                                onShort = true,
                                modifier = Modifier.fillMaxHeight(),
                            )
                        } else {
                            // The index i is passed so each stripe can vary by position.
                            DeviceStripe(d.metrics, d.stripeFilled, i)
                        }
                    }
                }
            }
        }
        HFocusable(onOptions, Modifier.width(110.dp).fillMaxHeight(), RoundedCornerShape(20.dp)) {
            Column(
                Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(FpColors.surfActive, FpColors.Surf1))).padding(10.dp),
                verticalArrangement = Arrangement.Bottom,
            ) {
                Text(
                    "OPÇÕES",
                    color = FpColors.inkOnWash,
                    fontSize = sp(10),
                    letterSpacing = 1.4.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = mono,
                )
                DashedRule(Modifier.padding(vertical = 5.dp))
            }
        }
    }
}

@Composable
private fun DevicePanel(
    identity: DeviceIdentity?,
    onRefresh: () -> Unit,
    onAddWithCode: () -> Unit,
    siteUrl: String,
    modifier: Modifier,
) {
    Panel(modifier.verticalScroll(rememberScrollState())) {
        PanelKicker("DISPOSITIVO", color = FpColors.Cyan)
        // Until an identity exists, the registering message is shown in place of the keys.
        identity?.let {
            DetailBlock("CHAVE DE MAC", it.mac)
            DetailBlock("CHAVE DE DEVICE", it.key)
            DetailBlock("SELLER ID", it.sellerId)
        } ?: Text("Registrando dispositivo…", color = FpColors.Ink2, fontSize = sp(12), fontFamily = mono)
        PanelKicker("Site do portal", color = FpColors.Ink3)
        // The site is shown uppercased with the fixed path appended.
        DetailBlock("ACESSE", "${siteUrl.uppercase()}/racesubwook", accent = true)
        Scanline(Modifier.padding(vertical = 14.dp))
        SmallButton("+ ADICIONAR POR CÓDIGO", onAddWithCode)
        SmallButton(
            "↻ ATUALIZAR CONTA AGORA",
            onRefresh,
        )
    }
}

// ── SETTINGS ─────────────────────────────────────────
@Composable
fun HSettings(
    initial: SettingsSection,
    actions: SettingsActions,
    // Chamado ao escolher MENU: sai do Ajustes.
    onBack: () -> Unit,
) {
    // The section survives configuration changes but resets whenever a different initial is
    // passed.
    var section by rememberSaveable(initial) { mutableStateOf(initial) }
    FpBackground {
        Column(Modifier.fillMaxSize().padding(start = OVERSCAN_X, top = OVERSCAN_Y, bottom = OVERSCAN_Y, end = OVERSCAN_X)) {
            Kicker("CONFIGURAÇÕES", color = FpColors.primary)
            Text("MENU", color = FpColors.Ink, fontSize = sp(34), fontWeight = FontWeight.Black, fontFamily = mono)
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                Panel(Modifier.width(260.dp).fillMaxHeight()) {
                    listOf(
                        SettingsSection.MENU to "MENU",
                        SettingsSection.LISTS to "LISTAS",
                        SettingsSection.HOME to "HOME",
                        SettingsSection.PRIVACY to "PRIVACIDADE",
                        SettingsSection.SPEED to "VELOCIDADE",
                        SettingsSection.SYSTEM to "V.SYS",
                    ).forEach { (target, label) ->
                        MenuItem(
                            label,
                            active = section == target,
                            onClick = {
                                if (target == SettingsSection.MENU) onBack() else section = target
                            },
                            modifier = Modifier,
                        )
                    }
                    // This spacer pushes DeviceDetail to the bottom of the menu column.
                    Spacer(Modifier.fillMaxHeight())
                    DeviceDetail(actions.form.serverUrl, Modifier.fillMaxWidth())
                }
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    when (section) {
                        SettingsSection.LISTS -> ListsSettings(actions)
                        SettingsSection.PRIVACY -> PrivacySettings(actions.prefs, actions.add)
                        SettingsSection.SPEED -> SpeedSettings(actions.tv, actions.add)
                        SettingsSection.HOME -> HomeSettings(actions.tv)
                        SettingsSection.SYSTEM -> SystemSettings(actions)
                        // With MENU selected, the right side stays empty.
                        SettingsSection.MENU -> Unit
                    }
                }
            }
        }
    }
}
