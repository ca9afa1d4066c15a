package com.valtavia.app.ui.horizontal

/**
 * Returns null for every item, whatever the item is.
 */
object HCatalogLazyItemsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?) = null
}
