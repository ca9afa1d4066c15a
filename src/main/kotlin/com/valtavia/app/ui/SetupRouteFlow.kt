/*
 * Derives a flow of whether each UI state is on ListSetup, re-collecting the source per collector.
 */
package com.valtavia.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SetupRouteFlow(
    private val source: Flow<AppUiState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SetupRouteCollector(collector))
    }
}
