package com.valtavia.app.ui.vertical

/**
 * Binds one item so a no-argument call forwards it to onOpen.
 */
private class OpenPosterAction(
    private val onOpen: (Any?) -> Unit,
    private val item: Any?,
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
