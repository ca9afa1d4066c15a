package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.ValtaViaLogo
import com.valtavia.app.ui.components.QrCode
import com.valtavia.app.ui.components.siteHost
import com.valtavia.app.ui.components.siteLinkFor
import com.valtavia.app.ui.settings.ActionButton
import com.valtavia.app.ui.settings.InfoRow
import com.valtavia.app.ui.theme.FpColors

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
    // A dash stands in while the identity is still null.
    InfoRow(tr("Endereço MAC"), identity?.deviceId ?: "—")
    // The key is always listed but dimmed when there is no site URL to use it with.
    InfoRow(tr("Chave do dispositivo"), identity?.deviceKey ?: "—", muted = siteUrl == null)
    if (siteUrl != null) InfoRow(tr("Site"), siteHost(siteUrl), muted = true)

    Spacer(Modifier.height(14.dp))
    // The QR code needs both the site URL and the device identity. If either is missing, this
    // explanatory text takes its place, so the panel never shows a QR code built from partial
    // data.
    if (siteUrl == null || identity == null) {
        Text(tr("Em breve você vai poder enviar a lista pelo site, com o MAC e a chave deste aparelho, sem digitar nada na TV."),
            color = FpColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            QrCode(siteLinkFor(siteUrl, identity), Modifier.size(112.dp))
            Spacer(Modifier.width(14.dp))
            Text(tr("Aponte a câmera do celular para o QR Code, ou abra o site e digite o MAC e a chave. A lista aparece aqui sozinha."),
                color = FpColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
    }

    Spacer(Modifier.height(14.dp))
    // A null callback means adding by code is unavailable. The button still appears, disabled with
    // a no-op handler, so the action list keeps the same layout either way.
    if (onAddWithCode != null)
        ActionButton(tr("Adicionar com código de acesso"), onAddWithCode)
    else
        ActionButton(tr("Código de acesso (em breve)"), {}, enabled = false)
    Spacer(Modifier.height(10.dp))
    ActionButton(tr("Atualizar lista em uso"), onRefresh)

    Spacer(Modifier.height(14.dp))
    Row(
        Modifier.background(FpColors.background.copy(alpha = 0.5f), RoundedCornerShape(12.dp)).padding(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The content description is null because the text beside the icon carries the meaning.
        Icon(Icons.Outlined.Shield, null, Modifier.size(18.dp), FpColors.success)
        Spacer(Modifier.width(10.dp))
        Text(
            tr("O ValtaVia é um reprodutor: ele não fornece canais, filmes ou séries. O conteúdo das listas é responsabilidade de quem as fornece."),
            color = FpColors.textSecondary, style = MaterialTheme.typography.bodySmall
        )
    }
}
