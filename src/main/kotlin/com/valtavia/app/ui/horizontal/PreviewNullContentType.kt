package com.valtavia.app.ui.horizontal

// Default content type: every item gets null.
object PreviewNullContentType : Function1<Any?, Nothing?> {
    /**
     * Returns Nothing?, so one object serves as content type for any item type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
