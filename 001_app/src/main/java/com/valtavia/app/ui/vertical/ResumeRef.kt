package com.valtavia.app.ui.vertical

import com.valtavia.app.data.WatchProgress
import com.valtavia.app.ui.AppViewModel

/**
 * Passes the chosen WatchProgress unchanged to resume on the held viewModel.
 */
private class ResumeRef(private val viewModel: AppViewModel) : Function1<WatchProgress, Unit> {
    override fun invoke(p1: WatchProgress) = viewModel.resume(p1)
}
