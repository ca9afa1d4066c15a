/*
 * Turns a per-item content-type function into a lookup by list position, indexing into the given
 * items.
 */
package com.valtavia.app.player

private class ItemContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
