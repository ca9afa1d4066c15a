package com.valtavia.app.ui.horizontal

// Default content type: every item gets null.
object HLiveNullContentType : Function1<Any?, Nothing?> {
    /**
     * Typed Nothing? so it fits a content-type slot of any item type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
