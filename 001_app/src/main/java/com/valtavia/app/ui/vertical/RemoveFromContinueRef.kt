package com.valtavia.app.ui.vertical

import com.valtavia.app.data.WatchProgress
import com.valtavia.app.ui.AppViewModel

/**
 * Passes the WatchProgress unchanged to removeFromContinue on the held viewModel.
 */
private class RemoveFromContinueRef(private val viewModel: AppViewModel) : Function1<WatchProgress, Unit> {
    override fun invoke(p1: WatchProgress) = viewModel.removeFromContinue(p1)
}
