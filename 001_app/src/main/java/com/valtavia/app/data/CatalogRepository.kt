package com.valtavia.app.data

import com.valtavia.core.catalog.Catalog

/** The catalog this state holds, cached or fresh, if any. */
val CatalogState.catalogOrNull: Catalog?
    get() = when (this) {
        // Loading and Failed fall back to the earlier cached catalog.
        CatalogState.Idle -> null
        is CatalogState.Loading -> cached
        is CatalogState.Ready -> catalog
        is CatalogState.Failed -> cached
    }
