package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.SavedList
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.AccountState
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.theme.FpRadius

@Composable
private fun ListRow(
    list: SavedList,
    inUse: Boolean,
    account: AccountState,
    onClick: () -> Unit,
    onOptions: () -> Unit,
) {
    FpFocusable(
        onClick = onClick,
        padding = 0.dp,
        shape = RoundedCornerShape(FpRadius.card),
        modifier = Modifier.fillMaxWidth().heightIn(min = 70.dp),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tile colour matches the pill, also marking the list in use.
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
            // The weight makes this column take only the width left over, so a long name or meta
            // line is cut with an ellipsis and the "Usar" label stays visible.
            Column(Modifier.weight(1f)) {
                Text(list.name, color = FpColors.textPrimary, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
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
                    // Anything other than AccountState.Ready leaves info null, so the expiry is
                    // dropped and the server label appears instead. If the account is Ready but
                    // has no expiry, only the user part is shown.
                    val info = (account as? AccountState.Ready)?.account
                    /** Uma só linha: usuário + vencimento (+ servidor se a conta ainda não carregou). */
                    val meta = listOfNotNull(
                        tr("Usuário {0}••••", list.username.take(4)),
                        info?.expiresAtEpochSeconds?.let { tr("Vence {0}", date(it)) },
                        list.serverLabel.takeIf { info == null },
                    ).joinToString("  ·  ")
                    Text(
                        meta,
                        color = FpColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The in-use row already carries the pill, so the "Usar" prompt appears only on the
            // other rows.
            if (!inUse) {
                Text(tr("Usar"), color = FpColors.primaryBright, style = MaterialTheme.typography.titleSmall)
            }
        }
    }
}
