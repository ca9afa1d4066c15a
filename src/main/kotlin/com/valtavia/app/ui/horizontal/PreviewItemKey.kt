/*
 * Maps an index to the key of the item at that position.
 */
package com.valtavia.app.ui.horizontal

class PreviewItemKey<T>(private val key: Function1<T, Any>, private val items: List<T>) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
