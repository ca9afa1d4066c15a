package com.valtavia.app.ui.horizontal

/**
 * Maps a position in items to the key computed for the item there.
 */
class HCatalogLazyItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int) = key(items[index])
}
