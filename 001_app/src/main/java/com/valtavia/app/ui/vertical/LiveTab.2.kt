package com.valtavia.app.ui.vertical

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.valtavia.app.i18n.tr
import com.valtavia.app.i18n.trf
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.catalog.EpgEntry
import com.valtavia.core.catalog.LiveChannel

// --- Linha de canal (lista / grade) ---------------------------------------------------
@Composable
private fun ChannelRow(
    channel: LiveChannel,
    nowPlaying: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A selected row gets the same dark fill as an on-air guide entry, plus a thicker, brighter
    // border.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) Color(0xFF0D2347) else Color.Transparent,
        border = BorderStroke(
            width = if (selected) 2.dp else 1.dp,
            color = if (selected) FpColors.primaryBright else FpColors.border.copy(alpha = 0.5f),
        ),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(FpColors.primary.copy(alpha = 0.22f)),
                contentAlignment = Alignment.Center,
            ) {
                // A null or blank logo shows the text placeholder rather than starting an image
                // load.
                if (channel.logo.isNullOrBlank()) {
                    Text("LIVE", color = FpColors.primaryBright, style = MaterialTheme.typography.labelSmall)
                } else {
                    // Fit keeps the whole logo visible inside the 54dp tile, letterboxing instead
                    // of cropping.
                    AsyncImage(
                        model = channel.logo,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            Spacer(Modifier.size(12.dp))
            // Weight gives the text column the width left after the logo, so long names and titles
            // are cut with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(channel.name, color = FpColors.textPrimary, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                Text(nowPlaying, color = FpColors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

// --- Guia de programação (EPG) -------------------------------------------------------
@Composable
private fun GuideList(channelName: String, entries: List<EpgEntry>) {
    // Epoch seconds, compared against the guide entries' start/stop times
    val now = System.currentTimeMillis() / 1000
    Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 32.dp)) {
        Text(tr("GUIA DE PROGRAMAÇÃO"), color = FpColors.accent, style = MaterialTheme.typography.labelMedium)
        Text(channelName, color = FpColors.textPrimary, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(14.dp))
        // With no entries this message is the only item, because the loop below draws nothing.
        if (entries.isEmpty()) {
            Text(tr("Sem programação disponível."), color = FpColors.textSecondary)
        }
        entries.forEach { e ->
            val onAir = e.isOnAirAt(now)
            Surface(
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                shape = RoundedCornerShape(14.dp),
                color = if (onAir) Color(0xFF0D2347) else FpColors.background,
                border = BorderStroke(1.dp, if (onAir) FpColors.primaryBright else FpColors.border),
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text(e.title, color = FpColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(3.dp))
                    // Times are epoch seconds, so the span is floored to whole minutes, and zero,
                    // negative or sub-minute spans show as 1. For example, 1500 s gives 25 min and
                    // 45 s gives 1 min.
                    val durMin = ((e.stop - e.start) / 60).coerceAtLeast(1)
                    Text(
                        trf("{0} · {time} · {min} min", mapOf("time" to e.timeLabel().ifBlank { tr("Programa") }, "min" to durMin)),
                        color = if (onAir) FpColors.primaryBright else FpColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
