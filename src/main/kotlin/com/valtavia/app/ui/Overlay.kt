/*
 * Names each page that can sit over the main screen, carrying the series, movie, settings section
 * or playable it opens.
 */
package com.valtavia.app.ui

import com.valtavia.app.player.Playable
import com.valtavia.core.catalog.Movie
import com.valtavia.core.catalog.Series

/** Pages shown over the main screen. */
sealed interface Overlay {
    data class SeriesPage(val series: Series) : Overlay
    data class MoviePage(val movie: Movie) : Overlay
    data object Search : Overlay
    data object Favorites : Overlay
    data object Lists : Overlay
    /**
     * Opens on Appearance unless a section is given.
     */
    data class Settings(val section: SettingsSection = SettingsSection.Appearance) : Overlay

    /** Fullscreen player. */
    data class Player(val playable: Playable) : Overlay
}
