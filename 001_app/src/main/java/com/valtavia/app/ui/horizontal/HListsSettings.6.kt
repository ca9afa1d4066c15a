package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.SettingsSection
import com.valtavia.app.ui.theme.FpColors

// One focusable row per settings section; choosing a row makes it the shown section.
private fun LazyListScope.settingsList(sectionState: MutableState<SettingsSection>) {
    // Rows follow SettingsSection.entries order, so reordering the enum reorders the list.
    items(SettingsSection.entries.size) { i ->
        val s = SettingsSection.entries[i]
        // The fourth argument is true only for the current section. Reading sectionState here
        // makes every row recompose when the selection changes.
        HFocusable(
            { sectionState.value = s },
            Modifier.fillMaxWidth().height(60.dp),
            RoundedCornerShape(16.dp),
            s == sectionState.value,
            focusedScale = 1.02f,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The selected row uses a translucent white badge with a white letter instead of
                // the raised surface with an accent letter.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .background(
                            if (s == sectionState.value) Color.White.copy(alpha = 0.2f) else FpColors.surfaceRaised,
                            RoundedCornerShape(10.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        s.letter,
                        color = if (s == sectionState.value) Color.White else FpColors.accent,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                Spacer(Modifier.width(14.dp))
                // Weight 1f gives the label only the width left after the badge and the arrow, and
                // ellipsizing to one line keeps long translations from pushing the arrow off the
                // row.
                Text(
                    tr(s.label),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                // This is U+203A, a single right-pointing angle quotation mark.
                Text(
                    "\u203a",
                    color = FpColors.textSecondary,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
    }
}
