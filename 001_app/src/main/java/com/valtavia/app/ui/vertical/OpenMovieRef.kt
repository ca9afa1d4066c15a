package com.valtavia.app.ui.vertical

import com.valtavia.app.ui.AppViewModel
import com.valtavia.core.catalog.Movie

/**
 * Passes the clicked Movie unchanged to openMovie on the held viewModel.
 */
private class OpenMovieRef(private val viewModel: AppViewModel) : Function1<Movie, Unit> {
    override fun invoke(p1: Movie) = viewModel.openMovie(p1)
}
