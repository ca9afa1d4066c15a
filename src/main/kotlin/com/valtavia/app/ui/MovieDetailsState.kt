/*
 * Holds a movie detail page as one of three cases: loading, ready with its details, or failed.
 */
package com.valtavia.app.ui

import com.valtavia.core.catalog.MovieDetails

/** Detail-page state for a movie. */
sealed interface MovieDetailsState {
    data object Loading : MovieDetailsState
    data class Ready(val details: MovieDetails) : MovieDetailsState
    data class Failed(private val message: String) : MovieDetailsState
}
