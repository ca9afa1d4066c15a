package com.valtavia.app.ui.vertical

/**
 * Turns a list position into the caller's key for the item there; index must be within items.
 */
private class ChipRowKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int) = key.invoke(items[index])
}
