/*
 * Key function that maps every item to null, whatever its value.
 */
package com.valtavia.app.player

internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
