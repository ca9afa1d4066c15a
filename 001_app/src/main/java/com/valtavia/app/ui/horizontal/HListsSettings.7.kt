package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.AccountState
import com.valtavia.app.ui.settings.InfoRow
import com.valtavia.app.ui.settings.SettingsActions
import com.valtavia.app.ui.settings.SettingsSectionContent
import com.valtavia.app.ui.theme.FpColors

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
    // While checking or after a failure, the plan row is the only row, so it carries isLast
    // itself.
    when (val account = actions.account) {
        AccountState.Checking -> InfoRow(tr("Plano"), tr("Conferindo…"), isLast = true)
        is AccountState.Failed -> InfoRow(tr("Plano"), tr("Com problema"), FpColors.live, isLast = true)
        is AccountState.Ready -> {
            val acc = account.account
            InfoRow(tr("Plano"), if (acc.isTrial) tr("● Teste") else tr("● Ativo"), FpColors.success)
            // When the registration time is null, this row is left out entirely.
            acc.createdAtEpochSeconds?.let { InfoRow(tr("Registrado em"), date(it)) }
            // A missing expiry still shows this row, with "Sem vencimento" in place of a date, so
            // the card always ends on it.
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
    // Without an identity, both the MAC and key rows show "—" rather than disappearing.
    InfoRow(tr("Endereço MAC"), actions.identity?.deviceId ?: "—")
    // The license row appears only when a license is present.
    actions.license?.let { InfoRow(tr("Licença"), it) }
    InfoRow(tr("Versão do app"), actions.versionName)
    InfoRow(tr("Chave"), actions.identity?.deviceKey ?: "—", isLast = true)
}
