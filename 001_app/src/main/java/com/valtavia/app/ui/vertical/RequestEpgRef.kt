package com.valtavia.app.ui.vertical

import com.valtavia.app.ui.AppViewModel

/**
 * Passes the Long argument unchanged to requestEpg on the held viewModel.
 */
private class RequestEpgRef(private val viewModel: AppViewModel) : Function1<Long, Unit> {
    override fun invoke(p1: Long) = viewModel.requestEpg(p1)
}
