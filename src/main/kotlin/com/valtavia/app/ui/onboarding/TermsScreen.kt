/*
 * Shows the terms-of-use onboarding screen: a header with the logo and title, a bordered card
 * holding TermsSections, and an accept checkbox with a continue button below it. TermsScreen owns
 * the acceptance flag. It passes the flag down to AcceptRow and uses it to enable the button, so
 * onAccept can run only after the box is ticked. Comparing the available width with the height
 * decides whether the same actions sit in a row or a column.
 */
package com.valtavia.app.ui.onboarding

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.components.FpPrimaryButton
import com.valtavia.app.ui.components.ValtaViaLogo
import com.valtavia.app.ui.components.fpButtonShape
import com.valtavia.app.ui.components.fpCardShape
import com.valtavia.app.ui.theme.FpColors

@Composable
fun TermsScreen(onAccept: () -> Unit) {
    // rememberSaveable keeps the tick across configuration changes such as rotation, and rotation
    // can also switch the layout between wide and stacked.
    var accepted by rememberSaveable { mutableStateOf(false) }

    FpBackground {
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
            // The comparison uses the space left after the safe-drawing insets, so 800x400 dp
            // counts as wide and 400x800 dp does not. Equal sides count as not wide.
            val wide = maxWidth > maxHeight
            Column(
                Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    Modifier.fillMaxWidth().widthIn(max = 760.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column(horizontalAlignment = Alignment.Start) {
                        ValtaViaLogo(fontSize = MaterialTheme.typography.titleLarge.fontSize)
                        Spacer(Modifier.height(10.dp))
                        Text(
                            tr("Termos de uso"),
                            style = MaterialTheme.typography.headlineMedium,
                            color = FpColors.textPrimary,
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))

                // weight(1f) gives the card whatever height the header and actions leave, which
                // keeps the actions at the bottom. widthIn caps the card at 760 dp on large
                // screens, and fillMaxWidth fills up to that cap.
                Surface(
                    shape = fpCardShape,
                    color = FpColors.surface,
                    border = BorderStroke(1.dp, FpColors.border),
                    modifier = Modifier
                        .weight(1f)
                        .widthIn(max = 760.dp)
                        .fillMaxWidth(),
                ) {
                    TermsSections()
                }

                Spacer(Modifier.height(16.dp))
                // Same actions, laid out in a row on wide screens and stacked otherwise
                val actions = @Composable {
                    AcceptRow(accepted) { accepted = it }
                    // Both dimensions are set so one Spacer works in either layout: it gives a 16
                    // dp horizontal gap in the Row and a 12 dp vertical gap in the Column.
                    Spacer(Modifier.width(16.dp).height(12.dp))
                    // When stacked, the button spans the full width. enabled = accepted blocks
                    // onAccept until AcceptRow reports a tick.
                    FpPrimaryButton(
                        tr("Aceitar e continuar"),
                        onAccept,
                        if (wide) Modifier else Modifier.fillMaxWidth(),
                        enabled = accepted,
                    )
                }
                if (wide) {
                    Row(
                        Modifier.widthIn(max = 760.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) { actions() }
                } else {
                    Column(
                        Modifier.widthIn(max = 760.dp).fillMaxWidth(),
                        horizontalAlignment = Alignment.Start,
                    ) { actions() }
                }
            }
        }
    }
}

@Composable
private fun AcceptRow(accepted: Boolean, onToggle: (Boolean) -> Unit) {
    // The same interaction source goes to toggleable, so focus gained by the row drives the
    // highlight on the surrounding Surface.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // The border is always 2 dp, and only its colour changes, so focusing the row does not shift
    // the layout.
    Surface(
        shape = fpButtonShape,
        color = if (focused) FpColors.surfaceRaised else Color.Transparent,
        border = BorderStroke(2.dp, if (focused) FpColors.primaryBright else Color.Transparent),
    ) {
        // With indication set to null there is no default ripple, and the focus highlight is the
        // only visual feedback. Role.Checkbox lets accessibility services announce the whole row
        // as a single checkbox. The click flips the value and passes it to onToggle.
        Row(
            Modifier
                .toggleable(
                    value = accepted,
                    interactionSource = interaction,
                    indication = null,
                    role = Role.Checkbox,
                    onValueChange = onToggle,
                )
                .padding(end = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The whole row handles the toggle, so the checkbox itself is display-only
            Checkbox(
                checked = accepted,
                onCheckedChange = null,
                colors = CheckboxDefaults.colors(
                    checkedColor = FpColors.primary,
                    uncheckedColor = FpColors.textSecondary,
                    checkmarkColor = Color.White,
                ),
                modifier = Modifier.padding(4.dp),
            )
            // The label is inside the toggleable Row, so tapping the text toggles acceptance as
            // well.
            Text(
                tr("Li e aceito os termos de uso"),
                style = MaterialTheme.typography.bodyLarge,
                color = FpColors.textPrimary,
            )
        }
    }
}
