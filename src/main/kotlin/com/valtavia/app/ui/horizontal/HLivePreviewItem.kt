/*
 * Renders one program-guide entry, picked by index from a list, as a rounded card with its time
 * range, title and optional description. Each call of one instance compares the entry against the
 * same `now` given at construction. The entry's on-air result sets the card's background, border
 * width and colour, and whether a tag appears beside the title.
 */
package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.vertical.SmallTag
import com.valtavia.app.ui.vertical.hhmm
import com.valtavia.core.catalog.EpgEntry

/** Uma linha de preview: horário, título, descrição. Item "em transmissão" fica destacado. */
class HLivePreviewItem(private val items: List<EpgEntry>, private val now: Long) {

    /**
     * Called like a function with an index, for example as an item renderer. The index must lie
     * within `items`, or the list access throws.
     */
    @Composable
    operator fun invoke(index: Int) {
        val e = items[index]
        // Checked against the fixed `now`, not the clock, so the highlight stays the same until a
        // new instance is built with a later time.
        val onAir = e.isOnAirAt(now)
        Column(
            Modifier.fillMaxWidth()
                .background(
                    if (onAir) Color(0xFF0D2347) else FpColors.surface, RoundedCornerShape(14.dp),
                )
                .border(
                    if (onAir) 2.dp else 1.dp,
                    if (onAir) FpColors.primaryBright else FpColors.border,
                    RoundedCornerShape(14.dp),
                )
                .padding(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${hhmm(e.startEpochSeconds)} – ${hhmm(e.endEpochSeconds)}",
                    color = FpColors.accent, style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.width(10.dp))
                // `weight(1f)` gives the title only the width the time range and the optional tag
                // leave free, so a long title is cut to one line with an ellipsis instead of
                // pushing the tag out.
                Text(
                    e.title,
                    color = FpColors.textPrimary, style = MaterialTheme.typography.titleSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (onAir) SmallTag(tr("AGORA"))
            }
            // The description is optional: when null, no second line is drawn; otherwise it is
            // clipped to two lines.
            e.description?.let {
                Text(
                    it, color = FpColors.textSecondary, style = MaterialTheme.typography.bodySmall,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
