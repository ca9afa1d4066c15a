/*
 * Emits true downstream when a UI state's route is ListSetup, otherwise false; non-AppUiState
 * values throw ClassCastException.
 */
package com.valtavia.app.ui

import kotlinx.coroutines.flow.FlowCollector

class SetupRouteCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val state = value as AppUiState
        downstream.emit(state.route == Route.ListSetup)
    }
}
