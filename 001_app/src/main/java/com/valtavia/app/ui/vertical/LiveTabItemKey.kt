package com.valtavia.app.ui.vertical

/**
 * Unlike HomeTabItemKey, the key this gives back may be null.
 */
class LiveTabItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key.invoke(items.get(index))
}
