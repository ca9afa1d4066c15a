package com.valtavia.app.ui.vertical

import com.valtavia.app.ui.AppViewModel

/**
 * Wraps openLists on the held viewModel as a no-argument callback.
 */
private class OpenListsRef(private val viewModel: AppViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.openLists()
}
