package com.valtavia.app.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

// Registra en la pila LIFO global. Al salir de la composición se retira (onDispose); si `enabled`
// cambia mientras sigue compuesto, SideEffect lo propaga.
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    // onBack is read through state so a new lambda is called without re-registering.
    val currentOnBack = rememberUpdatedState(onBack)
    val entry = remember { DesktopBack.Entry(enabled) { currentOnBack.value() } }
    SideEffect { entry.enabled = enabled }
    // Keyed on the remembered entry: added once, removed when it leaves composition.
    DisposableEffect(entry) {
        DesktopBack.add(entry)
        onDispose { DesktopBack.remove(entry) }
    }
}
