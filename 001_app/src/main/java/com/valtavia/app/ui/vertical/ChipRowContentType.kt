package com.valtavia.app.ui.vertical

/**
 * Looks up the caller's content type for the item at index; index must be within items.
 */
private class ChipRowContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
