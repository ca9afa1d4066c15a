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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.FpPrimaryButton
import com.valtavia.app.ui.components.FpSecondaryButton
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.catalog.Episode

// A card offering to play the next episode with a countdown, and buttons
// to play now or cancel. The play button takes focus when the card appears.
@Composable
private fun NextEpisodeCard(
    episode: Episode,
    seriesName: String,
    seconds: Int,
    onPlayNow: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier,
) {
    // Remembered so the same requester stays bound to the play button while seconds changes
    // recompose the card.
    val playFocus = remember { FocusRequester() }
    Column(
        modifier = modifier
            .width(360.dp)
            .background(FpColors.surface.copy(alpha = 0.97f), RoundedCornerShape(18.dp))
            .padding(20.dp),
    ) {
        Text(tr("PRÓXIMO EPISÓDIO EM {0} s", seconds), color = FpColors.accent, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(6.dp))
        // Two lines with ellipsis keep long titles from growing the fixed-width card.
        Text(tr("E{0} · {1}", episode.number, episodeTitle(episode, seriesName)), color = Color.White, style = MaterialTheme.typography.titleLarge,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            FpPrimaryButton(tr("Assistir agora"), onPlayNow, modifier = Modifier.focusRequester(playFocus))
            FpSecondaryButton(tr("Cancelar"), onCancel)
        }
    }
    // Keyed on Unit so focus is requested once when the card enters composition, not again on each
    // countdown tick. It runs after composition, once the requester is attached. runCatching drops
    // the exception requestFocus throws if it is not attached.
    LaunchedEffect(Unit) { runCatching { playFocus.requestFocus() } }
}
