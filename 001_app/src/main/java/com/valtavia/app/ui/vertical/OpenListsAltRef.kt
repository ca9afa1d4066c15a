package com.valtavia.app.ui.vertical

import com.valtavia.app.ui.AppViewModel

/**
 * Makes the same openLists call as OpenListsRef, held in its own class.
 */
private class OpenListsAltRef(private val viewModel: AppViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.openLists()
}
