package com.valtavia.app.ui.vertical

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.catalog.LiveChannel

// A single live channel row: the channel number, the logo, the name with an optional
// now-playing line, and the quality badge.
@Composable
private fun ChannelRow(channel: LiveChannel, nowPlaying: String?, selected: Boolean, onClick: () -> Unit) {
    Surface(selected = selected, onClick = onClick) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A channel without a number still gets the fixed 44dp column as empty text, so logos
            // line up across all rows.
            Text(
                text = channel.number?.toString().orEmpty(),
                style = MaterialTheme.typography.bodyLarge,
                color = FpColors.textSecondary,
                modifier = Modifier.width(44.dp),
            )
            ChannelLogo(name = channel.name, iconUrl = channel.iconUrl, size = 46.dp)
            Spacer(Modifier.width(14.dp))
            // The weight gives this column whatever width the number, logo and badge leave, so the
            // badge stays at the end and long names are ellipsized instead of pushing it out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = channel.name,
                    style = MaterialTheme.typography.titleMedium,
                    color = FpColors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (nowPlaying != null) {
                    Text(
                        text = nowPlaying,
                        style = MaterialTheme.typography.bodyMedium,
                        color = FpColors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The spacer sits inside the let, so a channel with no quality badge leaves no
            // trailing gap after the text column.
            channelQuality(channel.name)?.let {
                Spacer(Modifier.width(8.dp))
                Text(it, style = MaterialTheme.typography.labelLarge, color = FpColors.primaryBright)
            }
        }
    }
}
