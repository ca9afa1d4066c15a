package com.valtavia.app.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] que avalia o controle parental a cada [AppUiState] upstream,
 * emitindo um [Boolean] que indica se ele está ativo e ainda não foi desbloqueado.
 */
public class ParentalLockFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<AppUiState> {
    override suspend fun emit(value: AppUiState) {
        // Example: enabled and unlocked emits false; disabled emits false whatever the unlock
        // state.
        downstream.emit(value.prefs.parentalEnabled && !value.parentalUnlocked)
    }
}
