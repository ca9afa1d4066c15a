package com.valtavia.app.ui.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.QrCode
import com.valtavia.app.ui.components.siteHost
import com.valtavia.app.ui.components.siteLinkFor
import com.valtavia.app.ui.theme.FpColors

// SiteInfo presents the site address, the QR code when a device identity exists,
// the device MAC and key, and a waiting indicator while the list is awaited.
@Composable
private fun SiteInfo(siteUrl: String, identity: DeviceIdentity?) {
    // These elements have no container of their own, so how they stack depends on the layout the
    // caller places SiteInfo in.
    Text(tr("Pelo site"), style = MaterialTheme.typography.titleLarge, color = FpColors.textPrimary)
    Spacer(Modifier.height(4.dp))
    Text(
        tr("Aponte a câmera do celular para o QR Code, ou abra o site e digite o MAC e a chave. A lista aparece aqui sozinha."),
        style = MaterialTheme.typography.bodySmall, color = FpColors.textSecondary,
    )
    Spacer(Modifier.height(18.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Without an identity there is nothing to encode, so the QR code and its spacer are left
        // out and the text column takes the whole row.
        if (identity != null) {
            QrCode(link = siteLinkFor(siteUrl, identity), modifier = Modifier.size(150.dp))
            Spacer(Modifier.width(20.dp))
        }
        // weight(1f) gives the column only the width left beside the QR code, so its text cannot
        // push the row wider.
        Column(Modifier.weight(1f)) {
            Text(tr("SITE"), style = MaterialTheme.typography.labelMedium, color = FpColors.accent)
            Text(siteHost(siteUrl), style = MaterialTheme.typography.titleSmall, color = FpColors.textPrimary)
            Spacer(Modifier.height(10.dp))
            Text(tr("ENDEREÇO MAC"), style = MaterialTheme.typography.labelMedium, color = FpColors.accent)
            // The MAC is kept on one unwrapped line. A null identity shows a dash.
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
        // No progress value is given, so the indicator spins indefinitely.
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = FpColors.primaryBright)
        Spacer(Modifier.width(10.dp))
        Text(
            tr("Aguardando a lista enviada pelo site…"),
            style = MaterialTheme.typography.bodyMedium, color = FpColors.textSecondary,
        )
    }
}
