package com.valtavia.app.ui

import com.valtavia.app.data.CatalogIndex
import com.valtavia.app.data.Favorite
import com.valtavia.app.data.FavoriteKind
import com.valtavia.app.data.WatchKind
import com.valtavia.app.data.WatchProgress
import com.valtavia.core.catalog.Movie
import com.valtavia.core.catalog.Series

/**
 * Listas derivadas del catálogo. Son funciones puras (sin Compose).
 */

/** Películas que el usuario agregó a favoritos, en el orden en que los agregó (más reciente primero). */
fun favoriteMovies(index: CatalogIndex, favorites: Map<String, Favorite>): List<Movie> =
    favorites.values
        .filter { it.kind == FavoriteKind.Movie }
        .sortedByDescending { it.addedAtMillis }
        .mapNotNull { index.moviesById[it.id] }

/** Ídem para series favoritas. */
fun favoriteSeries(index: CatalogIndex, favorites: Map<String, Favorite>): List<Series> =
    favorites.values
        .filter { it.kind == FavoriteKind.Series }
        .sortedByDescending { it.addedAtMillis }
        .mapNotNull { index.seriesById[it.id] }

/**
 * Películas a medio ver, más reciente primero. Se resuelve cada progreso contra [CatalogIndex.moviesById];
 * los que no tienen un id numérico o no están en el catálogo se descartan.
 */
fun continueMovies(index: CatalogIndex, progress: Map<String, WatchProgress>): List<Movie> =
    progress.values
        .filter { it.kind == WatchKind.Movie && it.resumable }
        .sortedByDescending { it.updatedAtMillis }
        .mapNotNull { p -> p.itemId.toLongOrNull()?.let { index.moviesById[it] } }

/**
 * El último episodio visto *no terminado* de cada serie; los terminados se excluyen.
 * Tras ordenar por updatedAtMillis descendente, el `distinctBy` conserva, por serie,
 * la entrada más reciente.
 */
fun lastUnfinishedEpisodes(progress: Map<String, WatchProgress>): List<WatchProgress> =
    progress.values
        .filter { it.kind == WatchKind.Episode && it.resumable && it.seriesId != null }
        .sortedByDescending { it.updatedAtMillis }
        .distinctBy { it.seriesId }

/** Las series de esos últimos no terminados, en ese mismo orden. */
fun continueSeries(index: CatalogIndex, lastEpisodes: List<WatchProgress>): List<Series> =
    lastEpisodes.mapNotNull { p -> p.seriesId?.let { index.seriesById[it] } }
