package com.valtavia.app.data

import com.valtavia.core.catalog.Catalog
import com.valtavia.core.xtream.CatalogPart

/**
 * Loading state for a catalog refresh.
 *
 * - [Loading] carries which parts have completed and the last cached catalog (if any).
 * - [Ready] exposes the full catalog.
 * - [Failed] carries a failure message together with whatever cache we have.
 * - [Idle] is the initial state.
 */
sealed interface CatalogState {
    data object Idle : CatalogState

    data class Loading(
        val loadedParts: Set<CatalogPart>,
        val cached: Catalog?,
    ) : CatalogState

    data class Ready(val catalog: Catalog) : CatalogState

    /**
     * Failed keeps cached so a failed refresh can leave the last catalog usable instead of
     * discarding it.
     */
    data class Failed(
        val message: String,
        val cached: Catalog?,
    ) : CatalogState
}
