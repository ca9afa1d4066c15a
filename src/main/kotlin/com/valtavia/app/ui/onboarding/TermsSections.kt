package com.valtavia.app.ui.onboarding

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.valtavia.app.ui.theme.FpColors
import kotlinx.coroutines.launch

/**
 * `TermsSections` — the scrollable text half of the Terms screen: one
 * title/body block per entry of [termsSections].
 */
@Composable
fun TermsSections() {
    // TV D-pad reports Up/Down as move-focus *key* events, not wheel or
    // touch, so a Column that has no focusable child never scrolls even
    // though .verticalScroll is wired up. Making this whole list one
    // focusable scrollable region keeps this screen usable on TV without a
    // per-section focus model, while touch scrolling stays unaffected.
    // Each D-pad press moves the content by 240 px.
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Keyed on the state and scope so the handler is rebuilt only when either changes.
    val dpadScrollModifier = remember(scrollState, scope) {
        modifier@{ event: KeyEvent ->
            if (event.type != KeyEventType.KeyDown) return@modifier false
            val delta = when (event.key) {
                Key.DirectionDown ->  240f
                Key.DirectionUp ->    -240f
                else -> return@modifier false
            }
            // Checked before the animation starts, so at either end the press is left unconsumed
            // and focus can move off the list.
            val canMove = if (delta > 0) scrollState.canScrollForward else scrollState.canScrollBackward
            if (canMove) {
                // The handler must return synchronously, so the animation runs in the
                // composition's coroutine scope rather than inside it.
                scope.launch { scrollState.animateScrollBy(delta) }
            }
            canMove   // consume only when we actually moved, otherwise let the
                      // event bubble on to the TV focus traversal
        }
    }

    // Padding sits inside verticalScroll, so it scrolls with the text instead of staying fixed
    // around the viewport.
    Column(
        modifier = Modifier
            .onPreviewKeyEvent(dpadScrollModifier)
            .focusable()
            .verticalScroll(scrollState)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        termsSections().forEach { (heading, body) ->
            Column {
                Text(heading, style = MaterialTheme.typography.titleSmall, color = FpColors.textPrimary)
                Spacer(Modifier.height(4.dp))
                Text(body, style = MaterialTheme.typography.bodyMedium, color = FpColors.textSecondary)
            }
        }
    }
}
