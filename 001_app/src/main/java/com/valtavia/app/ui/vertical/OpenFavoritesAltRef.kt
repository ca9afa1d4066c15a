package com.valtavia.app.ui.vertical

import com.valtavia.app.ui.AppViewModel

/**
 * Makes the same openFavorites call as OpenFavoritesRef, held in its own class.
 */
private class OpenFavoritesAltRef(private val viewModel: AppViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.openFavorites()
}
