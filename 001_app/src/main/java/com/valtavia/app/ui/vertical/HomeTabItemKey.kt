package com.valtavia.app.ui.vertical

/**
 * Maps a list index to the key of that item; the key here may not be null.
 */
class HomeTabItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items.get(index))
}
