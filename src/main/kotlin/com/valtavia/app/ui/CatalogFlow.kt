package com.valtavia.app.ui

import com.valtavia.app.data.CatalogState
import com.valtavia.core.catalog.Catalog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [Flow] que deriva do upstream, transformando cada [CatalogState] para [Catalog] nulável via [getCatalogOrNull].
 */
class CatalogFlow(
    private val source: Flow<CatalogState>,
) : Flow<Catalog?> {
    /**
     * Each collection subscribes to the source anew; nothing is cached or shared between
     * collectors.
     */
    override suspend fun collect(collector: FlowCollector<Catalog?>) {
        source.collect(CatalogFlowCollector(collector))
    }
}
