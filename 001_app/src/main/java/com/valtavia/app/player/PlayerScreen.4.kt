package com.valtavia.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.FpCard

/**
 * Linha de painel (faixa/legenda) sobre [FpCard]; mostra o indicador ▸ quando [selected].
 */
@Composable
private fun PanelRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    FpCard(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        selected = selected,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A space instead of no text keeps a slot for the marker, so titles stay close to
            // aligned whether or not the row is selected.
            Text(if (selected) "▸" else " ", color = PlayerColors.AccentYellow, fontSize = 16.sp)
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives the text column all width left after the marker, so a long title
            // wraps instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(title, color = PlayerColors.TextPrimary, fontSize = 16.sp)
                // A blank subtitle adds no second line, so a one-line row stays vertically
                // centred.
                if (subtitle.isNotBlank()) Text(subtitle, color = PlayerColors.TextSecondary, fontSize = 13.sp)
            }
        }
    }
}

/** Faixa "Continuando de …" com botão "Recomeçar". */
@Composable
private fun ResumeBanner(fromMs: Long, onRestart: () -> Unit, modifier: Modifier) {
    Row(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(14.dp))
            .padding(start = 18.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The formatted resume time fills the {0} slot of the translated text.
        Text(tr("Continuando de {0}", formatTime(fromMs)), color = Color.White, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.width(14.dp))
        PlayerChip(label = tr("Recomeçar"), onClick = onRestart)
    }
}
