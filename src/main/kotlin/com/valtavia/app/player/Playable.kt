package com.valtavia.app.player

import com.valtavia.app.i18n.tr
import com.valtavia.core.catalog.Episode
import com.valtavia.core.catalog.LiveChannel
import com.valtavia.core.catalog.Movie
import com.valtavia.core.catalog.Series
import com.valtavia.core.catalog.SeriesDetails

/**
 * Something the player has been handed to play. Holds the raw catalog objects,
 * not precomputed URLs.
 */
sealed interface Playable {
    val title: String
    val subtitle: String?

    data class Live(val channel: LiveChannel) : Playable {
        override val title: String get() = channel.name
        // Null when the channel has no number, so no subtitle is shown.
        override val subtitle: String? get() = channel.number?.let { tr("Canal {0}", it) }
    }

    /**
     * Drops the year so it is not shown twice: "Matrix (1999)" becomes "Matrix". If the name is
     * only "(1999)", the raw name is kept rather than a blank title.
     */
    data class Film(val movie: Movie) : Playable {
        /** Drops a trailing "(yyyy)"; the year is shown as the subtitle. */
        override val title: String
            get() = movie.name.replace(Regex("""\s*\(\d{4}\)\s*$"""), "").ifBlank { movie.name }

        override val subtitle: String? get() = movie.year?.toString()
    }

    data class SeriesEpisode(
        val series: Series,
        val details: SeriesDetails,
        val episode: Episode,
    ) : Playable {
        /**
         * Uses the cleaned episode title, so a stamp or series name is not repeated next to the
         * subtitle.
         */
        override val title: String get() = tr("E{0} · {1}", episode.number, episodeTitle(episode, series.name))
        override val subtitle: String get() = tr("{0} · Temporada {1}", series.name, episode.season)

        /** The episode after this one. */
        val next get() = details.episodeAfter(episode.id)
    }
}
