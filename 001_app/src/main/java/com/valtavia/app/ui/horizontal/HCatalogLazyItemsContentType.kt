package com.valtavia.app.ui.horizontal

/**
 * Maps a position in items to the content type computed for that item.
 */
class HCatalogLazyItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
