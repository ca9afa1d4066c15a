/*
 * Handles a remote's OK key, telling a short press from a held one, and shows a confirmation
 * dialog for removing a watch-progress entry. holdOk keeps state across key events: KeyDown starts
 * a 700 ms timer that calls onHold, and KeyUp cancels it and calls onClick only if the hold has
 * not fired. A dialog opened from a hold swallows OK events until the key is released or a second
 * passes, so the still-held key cannot press Remove.
 */
package com.valtavia.app.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.valtavia.app.data.WatchKind
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.theme.FpColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Enter, D-pad center and numpad Enter all count as OK.
 */
private fun isOk(e: KeyEvent) = e.key == Key.Enter || e.key == Key.DirectionCenter || e.key == Key.NumPadEnter

/** Pressionar segurando (~700 ms) o OK dispara [onHold], em vez do clique comum. */
@Composable
fun Modifier.holdOk(onClick: () -> Unit, onHold: () -> Unit): Modifier {
    val scope = rememberCoroutineScope()
    val st = remember { HoldState() }
    return onPreviewKeyEvent { e ->
        if (!isOk(e)) return@onPreviewKeyEvent false
        val now = System.currentTimeMillis()
        // Example: if the last OK event came 1,500 ms ago, stale is true, so a KeyDown while down
        // counts as a new press and not as auto-repeat.
        val stale = now - st.lastOk > 1_000L // recuperação de travamento: soltura perdida
        st.lastOk = now
        when (e.type) {
            KeyEventType.KeyDown -> {
                // Consuming repeats keeps the hold timer from restarting.
                if (st.down && !stale) return@onPreviewKeyEvent true // repetição automática
                st.down = true; st.fired = false
                st.job?.cancel()
                // Held 800 ms: at 700 ms onHold runs and fired is set, so KeyUp skips onClick.
                // Released at 300 ms: the job is cancelled and onClick runs.
                st.job = scope.launch {
                    delay(700)
                    st.fired = true
                    onHold()
                }
                true
            }
            KeyEventType.KeyUp -> {
                // A release with no tracked press is passed on unhandled.
                if (!st.down) return@onPreviewKeyEvent false
                st.down = false
                st.job?.cancel()
                if (!st.fired) onClick()
                true
            }
            else -> false
        }
    }
}

/** Confirmação para remover um item de "Continuar assistindo". */
@Composable
fun RemoveFromContinueDialog(
    progress: WatchProgress,
    fromKeyHold: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // O gesto de "segurar" já foi uma confirmação: bloqueie o OK que ainda estiver
    // chegando até o dialog aparecer.
    val guard = remember { longArrayOf(if (fromKeyHold) System.currentTimeMillis() else 0L) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = FpColors.surface,
        title = { Text(progress.title) },
        text = {
            Text(
                if (progress.kind == WatchKind.Movie)
                    tr("Remover este filme de Continuar assistindo?")
                else
                    tr("Remover esta série de Continuar assistindo?")
            )
        },
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { Text(tr("Remover")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Cancelar")) } },
        modifier = Modifier.onPreviewKeyEvent { e ->
            if (guard[0] == 0L || !isOk(e)) return@onPreviewKeyEvent false
            val now = System.currentTimeMillis()
            // Clears a guard whose last OK event is over 1,000 ms old.
            if (now - guard[0] > 1_000L) { guard[0] = 0L; return@onPreviewKeyEvent false } // recuperação
            // Consome DOWN/REPEAT; a guarda só vira ao SOLTAR (cobre a repetição automática).
            guard[0] = if (e.type == KeyEventType.KeyUp) 0L else now
            true
        }
    )
}
