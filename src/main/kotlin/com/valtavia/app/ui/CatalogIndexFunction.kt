package com.valtavia.app.ui

import com.valtavia.app.data.CatalogIndex
import com.valtavia.core.catalog.AdultContent
import com.valtavia.core.catalog.Catalog

// Index du catalogue selon (contenu, verrou) ; null tant qu'aucun contenu.
internal val catalogIndexFunction: suspend (Catalog?, Boolean) -> CatalogIndex? = { content: Catalog?, locked: Boolean ->
    content?.let { CatalogIndex(it, if (locked) AdultContent.adultCategoryIds(it) else emptySet()) }
}
