/*
 * Holds a series detail page as loading, ready with its details, or failed with a message.
 */
package com.valtavia.app.ui

import com.valtavia.core.catalog.SeriesDetails

/** Detail-page state for a series. */
sealed interface SeriesDetailsState {
    data object Loading : SeriesDetailsState
    data class Ready(val details: SeriesDetails) : SeriesDetailsState
    data class Failed(val message: String) : SeriesDetailsState
}
