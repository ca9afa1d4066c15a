/*
 * Favourites filter choices, each carrying its display label text.
 */
package com.valtavia.app.ui.vertical

internal enum class FavFilter(val label: String) { All("Tudo"), Live("Ao vivo"), Movies("Filmes"), Series("Séries") }
