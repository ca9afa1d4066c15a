/*
 * Maps an index to the content type of the item at that position.
 */
package com.valtavia.app.ui.horizontal

class PreviewItemContentType<T>(private val contentType: Function1<T, Any?>, private val items: List<T>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
