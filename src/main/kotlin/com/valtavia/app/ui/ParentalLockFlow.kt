package com.valtavia.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [Flow] que deriva do upstream, transformando cada [AppUiState] em um [Boolean] indicando
 * se o controle parental está ativo e ainda não foi desbloqueado.
 */
public class ParentalLockFlow(
    private val source: Flow<AppUiState>,
) : Flow<Boolean> {
    /**
     * Each collection re-collects the source; repeated equal values pass through without
     * filtering.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ParentalLockFlowCollector(collector))
    }
}
