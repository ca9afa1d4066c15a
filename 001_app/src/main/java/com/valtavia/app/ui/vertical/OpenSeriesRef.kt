package com.valtavia.app.ui.vertical

import com.valtavia.app.ui.AppViewModel
import com.valtavia.core.catalog.Series

/**
 * Passes the clicked Series unchanged to openSeries on the held viewModel.
 */
private class OpenSeriesRef(private val viewModel: AppViewModel) : Function1<Series, Unit> {
    override fun invoke(p1: Series) = viewModel.openSeries(p1)
}
