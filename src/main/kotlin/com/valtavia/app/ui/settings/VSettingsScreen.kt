/*
 * Shows the settings screen as one scrolling list: a header row with a back button and title, then
 * one card per SettingsSection entry in declaration order, each holding its translated label and
 * the content drawn by SettingsSectionContent. When the screen opens, or when initial changes, the
 * list jumps to the card for that section. The same actions object is handed to every card.
 */
package com.valtavia.app.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.SettingsSection
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.components.fpCardShape
import com.valtavia.app.ui.theme.FpColors

@Composable
fun VSettingsScreen(initial: SettingsSection, actions: SettingsActions, onBack: () -> Unit) {
    // The LaunchedEffect and the LazyColumn share this one state, so the scroll request moves the
    // list that is shown.
    val state = rememberLazyListState()
    // +1 skips the header item at the top of the list
    LaunchedEffect(initial) { state.scrollToItem(SettingsSection.entries.indexOf(initial) + 1) }
    FpBackground {
        LazyColumn(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            state, contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // This header must stay the only item before the section cards, or the +1 offset above
            // lands on the wrong card.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null, tint = FpColors.textPrimary)
                    }
                    Spacer(Modifier.width(4.dp))
                    Text(tr("Ajustes"), style = MaterialTheme.typography.headlineLarge, color = FpColors.textPrimary)
                }
            }
            // The cards are built by index over entries, so card i sits at list position i + 1.
            // That is the position the scroll offset expects.
            items(SettingsSection.entries.size) { i ->
                val s = SettingsSection.entries[i]
                Surface(Modifier.fillMaxWidth(), shape = fpCardShape, color = FpColors.surfaceRaised,
                    border = BorderStroke(1.dp, FpColors.border)) {
                    Column(Modifier.padding(18.dp)) {
                        Text(tr(s.label), style = MaterialTheme.typography.titleLarge, color = FpColors.textPrimary)
                        Spacer(Modifier.height(8.dp))
                        // The section and actions pass through unchanged. This card only adds the
                        // frame and the title above the content.
                        SettingsSectionContent(s, actions)
                    }
                }
            }
        }
    }
}
