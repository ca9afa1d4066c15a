package com.valtavia.app.ui.vertical

/**
 * Maps a list index to the content type of that item in the same list.
 */
class LiveTabItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? =
        contentType.invoke(items.get(index))
}
