/*
 * Turns a LicenseState into short localized status text and draws the full-screen paywall that
 * appears once access has ended. licenseLabel and trialLabel are plain functions that read the
 * state's info or the store's day count, and both format dates through the private date helper.
 * LockedScreen picks its headline and explanation from the partner issue first, then from whether
 * a licence end date exists. It shows the device id and an optional site QR code, and its primary
 * button runs the caller's suspend check in a coroutine tied to the composition. Local state
 * tracks whether that check is running and whether to show the "not active yet" message.
 */
package com.valtavia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.data.LicenseState
import com.valtavia.app.data.LicenseStore
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.components.FpPrimaryButton
import com.valtavia.app.ui.components.FpSecondaryButton
import com.valtavia.app.ui.components.ValtaViaLogo
import com.valtavia.app.ui.components.QrCode
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.vertical.appLocale
import com.valtavia.core.partner.Access
import com.valtavia.core.partner.PartnerIssue

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.launch

/**
 * Builds a new day/month/year formatter in the app locale on each call, so 0L gives the epoch day
 * in that pattern.
 */
private fun date(millis: Long): String =
    SimpleDateFormat("dd/MM/yyyy", appLocale).format(Date(millis))

/** Short status line describing the licence state. */
fun licenseLabel(s: LicenseState): String {
    // An Open state without info is still being checked, so the function returns the "checking"
    // text right away. A Locked state always carries info, so the second when below always has a
    // value to work with.
    val info = when (s) {
        is LicenseState.Open -> s.info ?: return tr("Conferindo…")
        is LicenseState.Locked -> s.info
    }
    // In a Locked state, a non-null licenseEndsAt means a paid licence expired; otherwise the
    // trial ended. An Open state branches on the access kind instead.
    return when (s) {
        is LicenseState.Locked -> info.licenseEndsAt?.let { tr("Licença venceu em {0}", date(it)) }
            ?: tr("Teste grátis terminou em {0}", date(info.trialEndsAt))
        else -> when (info.access) {
            // A License access with no end date falls back to the trial wording with trialEndsAt.
            Access.License -> info.licenseEndsAt?.let { tr("Licença anual até {0}", date(it)) }
                ?: tr("Teste grátis até {0}", date(info.trialEndsAt))
            // Partner access shows no date at all. Every other access kind falls through to the
            // trial end date.
            Access.Partner -> tr("Liberado pelo código de acesso")
            else -> tr("Teste grátis até {0}", date(info.trialEndsAt))
        }
    }
}

/** "Trial: N days left", or null when there is no day count. */
fun trialLabel(s: LicenseState): String? =
    LicenseStore.trialDaysLeft(s)?.let { if (it <= 1) tr("Teste grátis: último dia") else tr("Teste grátis: faltam {0} dias", it) }

/** Trial ended and no licence — the paywall, with the MAC address front and center. */
@Composable
fun LockedScreen(
    state: LicenseState.Locked,
    identity: DeviceIdentity?,
    siteUrl: String?,
    codeAvailable: Boolean,
    onCheck: suspend () -> Boolean,
    onUseCode: () -> Unit,
    onExit: () -> Unit,
) {
    // expiredLicense is true only when a licence end date exists. It chooses between the licence
    // wording and the trial wording, and it guarantees licenseEndsAt is non-null where it is
    // unwrapped below.
    val info = state.info
    val expiredLicense = info.licenseEndsAt != null
    val scope = rememberCoroutineScope()
    // checking drives the primary button's label and spinner. notYet shows the bottom message once
    // a check has finished; both survive recomposition but start false each time the screen enters
    // composition.
    var checking by remember { mutableStateOf(false) }
    var notYet by remember { mutableStateOf(false) }
    val mainFocus = remember { FocusRequester() }

    // Runs once on first composition and gives initial focus to the primary button. Any exception
    // from requestFocus is swallowed, so the screen still renders.
    LaunchedEffect(Unit) { runCatching { mainFocus.requestFocus() } }

    FpBackground {
        Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.Center) {
            Column(
                Modifier.widthIn(max = 760.dp).verticalScroll(rememberScrollState()).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ValtaViaLogo(fontSize = 36.sp)
                Spacer(Modifier.height(24.dp))

                // Headline adapts to the state, not just "trial ended".
                Text(
                    when {
                        // Partner problems take precedence over the licence state.
                        info.partnerIssue == PartnerIssue.Full ->
                            tr("O seu servidor atingiu o limite de aparelhos")
                        // Order matters: Full is tested before Expired, and both come before the
                        // licence-versus-trial choice. A partner issue therefore always sets the
                        // headline.
                        info.partnerIssue == PartnerIssue.Expired ->
                            tr("O plano do seu servidor venceu")
                        expiredLicense -> tr("Sua licença venceu")
                        else -> tr("Seu período de teste terminou")
                    },
                    color = FpColors.textPrimary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    when {
                        // Any non-null partner issue, Full or Expired, gets the same
                        // contact-your-provider text, whatever the licence dates say.
                        info.partnerIssue != null ->
                            tr("Fale com quem forneceu a sua lista para liberar o acesso. Enquanto isso, você também pode usar o ValtaVia com a licença anual.")
                        // The !! relies on expiredLicense, which was computed from the same
                        // licenseEndsAt.
                        expiredLicense -> tr("Venceu em {0}.", date(info.licenseEndsAt!!))
                        else -> tr("Terminou em {0}.", date(info.trialEndsAt))
                    },
                    color = FpColors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(16.dp))
                // Points to the site when there is one, otherwise to the MAC address below.
                Text(
                    if (siteUrl != null)
                        tr("Para continuar usando o ValtaVia, adquira a licença anual pelo site abaixo informando o endereço MAC, ou adicione uma lista com o código de acesso do seu fornecedor.")
                    else
                        tr("Para continuar usando o ValtaVia, adquira a licença anual informando o endereço MAC abaixo, ou adicione uma lista com o código de acesso do seu fornecedor."),
                    color = FpColors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(22.dp))
                // QR + MAC as one centred block.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                ) {
                    // The QR block appears only when a site URL is given. Without one, the Row
                    // holds only the MAC column.
                    if (siteUrl != null) {
                        Box(
                            Modifier.size(132.dp).background(Color.White, RoundedCornerShape(12.dp)).padding(8.dp),
                            contentAlignment = Alignment.TopStart,
                        ) { QrCode(siteUrl, Modifier.fillMaxSize()) }
                    }
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(tr("Endereço MAC").uppercase(), color = FpColors.accent, style = MaterialTheme.typography.labelMedium)
                        // A dash stands in when no identity is known, so the label never sits
                        // above an empty line.
                        Text(identity?.deviceId ?: "—", color = FpColors.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                        if (siteUrl != null) {
                            Spacer(Modifier.height(10.dp))
                            Text(tr("Site").uppercase(), color = FpColors.accent, style = MaterialTheme.typography.labelMedium)
                            val site = siteUrl.removePrefix("https://").removePrefix("http://").trimEnd('/')
                            Text(site, color = FpColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
                // The button below sets checking and clears notYet before it launches onCheck in
                // the composition scope. When onCheck returns, the spinner stops and notYet turns
                // on, which shows the message at the bottom.
                Spacer(Modifier.height(26.dp))

                // The main action: already bought the licence — check again.
                FpPrimaryButton(
                    text = if (checking) tr("Verificando…") else tr("Já tenho a licença, verificar"),
                    onClick = {
                        checking = true; notYet = false
                        scope.launch { onCheck(); checking = false; notYet = true }
                    },
                    modifier = Modifier.widthIn(min = 320.dp).focusRequester(mainFocus),
                    loading = checking,
                )
                // The access-code button is shown only when codeAvailable is true. Exit is always
                // shown, so the screen always offers at least one secondary action.
                Spacer(Modifier.height(10.dp))
                // Secondary actions: enter an access code, or leave.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Only when an access code can be entered.
                    if (codeAvailable) FpSecondaryButton(tr("Usar código de acesso"), onClick = onUseCode)
                    FpSecondaryButton(tr("Sair"), onClick = onExit)
                }
                Spacer(Modifier.height(14.dp))
                // The message appears only after a check has finished. Pressing the button again
                // hides it until the new check returns.
                if (notYet) {
                    Text(
                        tr("A licença ainda não está ativa. Confira a internet ou fale com quem vendeu a licença."),
                        color = FpColors.live, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
