package com.valtavia.app.ui.vertical

/**
 * Gives null for every item, so all rows fall into one content type for reuse.
 */
object HomeTabNullContentType : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
