package com.valtavia.app.ui.vertical

import com.valtavia.app.ui.AppViewModel

/**
 * Wraps openSearch on the held viewModel as a no-argument callback.
 */
private class OpenSearchRef(private val viewModel: AppViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.openSearch()
}
