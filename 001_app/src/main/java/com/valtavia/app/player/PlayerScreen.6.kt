package com.valtavia.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.FpPrimaryButton
import com.valtavia.app.ui.components.FpSecondaryButton
import com.valtavia.app.ui.theme.FpColors

/**
 * Cartão de erro de reprodução com as ações "Tentar de novo" e "Voltar".
 * O foco inicial vai para o botão de tentar de novo.
 */
@Composable
private fun ErrorCard(
    message: String,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // Remembered so the same requester survives recompositions; a new instance each time would
    // detach from the button and the focus request would miss.
    val primaryFocus = remember { FocusRequester() }
    Column(
        modifier = modifier
            .width(460.dp)
            .background(FpColors.surface.copy(alpha = 0.97f), RoundedCornerShape(18.dp))
            .padding(24.dp),
    ) {
        Text(
            tr("Não foi possível reproduzir"),
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(8.dp))
        Text(message, color = FpColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            FpPrimaryButton(
                text = tr("Tentar de novo"),
                onClick = onRetry,
                modifier = Modifier.focusRequester(primaryFocus),
            )
            FpSecondaryButton(text = tr("Voltar"), onClick = onBack)
        }
    }
    // Runs once when the card enters composition, after the button's focusRequester is attached.
    // requestFocus throws IllegalStateException if the requester is not attached to any node, so
    // runCatching turns that into a no-op instead of a crash.
    LaunchedEffect(Unit) { runCatching { primaryFocus.requestFocus() } }
}

// ─────────────────────────── Helpers ───────────────────────────

private fun readScale(scaleMode: MutableState<VideoScale>): VideoScale = scaleMode.value

/**
 * Writing the state value recomposes every composable that reads scaleMode.
 */
private fun writeScale(scaleMode: MutableState<VideoScale>, value: VideoScale) {
    scaleMode.value = value
}

/**
 * Null when nothing is currently loaded.
 */
private fun readCurrentPlayable(currentPlayable: State<Playable?>): Playable? = currentPlayable.value
