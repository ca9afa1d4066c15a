package com.valtavia.app.ui.vertical

import com.valtavia.app.ui.AppViewModel

/**
 * Wraps openFavorites on the held viewModel as a no-argument callback.
 */
private class OpenFavoritesRef(private val viewModel: AppViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.openFavorites()
}
