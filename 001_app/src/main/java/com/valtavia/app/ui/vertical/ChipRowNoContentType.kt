package com.valtavia.app.ui.vertical

// Default content type for chip row items: none.
private object ChipRowNoContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all chips share one content type.
     */
    override fun invoke(item: Any?) = null
}
