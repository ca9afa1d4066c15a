package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.SettingsSection
import com.valtavia.app.ui.settings.SettingsActions
import com.valtavia.app.ui.theme.FpColors

@Composable
fun HSettings(
    initial: SettingsSection,
    actions: SettingsActions,
    onBack: () -> Unit,
) {
    // Remembered without a key, so a later change to initial does not reset the chosen section.
    // The section list and the content pane share this one state object.
    val sectionState = remember { mutableStateOf(initial) }
    FpBackground {
        // safeDrawingPadding comes before padding, so the 36dp and 20dp margins sit inside the
        // system bars and cutouts instead of overlapping them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 36.dp, vertical = 20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                HBackButton(onBack)
                Spacer(Modifier.width(18.dp))
                Text(
                    text = tr("Ajustes"),
                    color = FpColors.textPrimary,
                    style = MaterialTheme.typography.displayMedium,
                )
            }
            Spacer(Modifier.height(18.dp))
            // Three panes: section list, selected section content, details.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Keyed on the state object, which stays the same for this composition, so the
                // LazyColumn gets one stable content lambda instead of a new one on every
                // recomposition.
                val sectionItems = remember(sectionState) {
                    { scope: LazyListScope ->
                        hSettingsSectionItems(sectionState, scope)
                    }
                }
                // The weights 0.30, 0.40 and 0.30 add up to 1 and split the width left after the
                // two 22dp gaps.
                LazyColumn(
                    modifier = Modifier
                        .weight(0.30f)
                        .fillMaxHeight(),
                    contentPadding = PaddingValues(4.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    content = { sectionItems(this) },
                )

                // Each pane has its own scroll state, so the content and details panes scroll
                // apart from each other and from the section list.
                Panel(
                    modifier = Modifier
                        .weight(0.40f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                ) {
                    hSettingsScrollContent(
                        actions = actions,
                        sectionState = sectionState,
                        scope = this,
                    )
                }

                Column(
                    modifier = Modifier
                        .weight(0.30f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    Panel(modifier = Modifier.fillMaxWidth()) {
                        hSettingsDetailsOne(actions, this)
                    }
                    Panel(modifier = Modifier.fillMaxWidth()) {
                        hSettingsDetailsTwo(actions, this)
                    }
                }
            }
        }
    }
}
