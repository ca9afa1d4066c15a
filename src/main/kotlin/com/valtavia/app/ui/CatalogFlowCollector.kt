package com.valtavia.app.ui

import com.valtavia.app.data.CatalogState
import com.valtavia.app.data.catalogOrNull
import com.valtavia.core.catalog.Catalog
import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] que encaminha [getCatalogOrNull] do estado emitido para o coletor downstream.
 */
class CatalogFlowCollector(
    private val downstream: FlowCollector<Catalog?>,
) : FlowCollector<CatalogState> {
    /**
     * One emission per upstream state, null included; repeated equal values are not filtered out.
     */
    override suspend fun emit(value: CatalogState) {
        downstream.emit(value.catalogOrNull)
    }
}
