/*
 * Turns a per-item key function into a lookup by list position.
 */
package com.valtavia.app.player

private class ItemKeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
