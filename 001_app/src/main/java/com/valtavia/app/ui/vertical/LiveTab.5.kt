package com.valtavia.app.ui.vertical

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.catalog.EpgEntry

// One guide row: the program's time span, title, live tag and description.
@Composable
private fun GuideEntry(entry: EpgEntry, onAir: Boolean) {
    val start = hhmm(entry.startEpochSeconds)
    val end = hhmm(entry.endEpochSeconds)
    Column(
        Modifier
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "$start – $end",
                color = FpColors.accent,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.width(10.dp))
            // Weight 1f gives the title only the width the time span and tag leave, so a long
            // title is cut to one line with an ellipsis instead of pushing the tag out.
            Text(
                entry.title,
                color = FpColors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The tag appears only for the entry on air.
            if (onAir) SmallTag("AGORA")
        }
        // Description is optional; the spacer sits inside let, so a row without one ends without a
        // gap.
        entry.description?.let { desc ->
            Spacer(Modifier.height(4.dp))
            Text(
                desc,
                color = FpColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
