@file:JvmName("PlayableKt")

package com.valtavia.app.player

import com.valtavia.app.data.LiveFormat
import com.valtavia.app.data.WatchKind
import com.valtavia.app.i18n.tr
import com.valtavia.core.catalog.Episode
import com.valtavia.core.catalog.Season
import com.valtavia.core.xtream.StreamUrls
import com.valtavia.core.xtream.XtreamCredentials
import okhttp3.HttpUrl

val Playable.isLive: Boolean get() = this is Playable.Live

/** The watch-history key for this item; null for live TV. */
val Playable.watchKey: Pair<WatchKind, String>? get() = when (this) {
    is Playable.Live -> null
    is Playable.Film -> WatchKind.Movie to movie.streamId.toString()
    is Playable.SeriesEpisode -> WatchKind.Episode to episode.id
}

/**
 * Stream URLs to try, in order. Live tries [liveFormat] first, then the other
 * formats. VOD has a single container to ask for.
 */
fun Playable.urls(credentials: XtreamCredentials, liveFormat: LiveFormat): List<HttpUrl> = when (this) {
    is Playable.Live -> LiveFormat.entries
        .sortedBy { if (it == liveFormat) 0 else 1 }
        .map { StreamUrls.live(credentials, channel.streamId, it.extension) }
    is Playable.Film -> listOf(
        StreamUrls.movie(credentials, movie.streamId, movie.containerExtension),
    )
    is Playable.SeriesEpisode -> listOf(
        StreamUrls.episode(credentials, episode.id, episode.containerExtension),
    )
}

/**
 * Strips a season/episode stamp, or else a leading series name, from an episode
 * title, falling back to the trimmed raw title.
 */
fun cleanEpisodeTitle(raw: String, seriesName: String): String {
    val title = raw.trim()
    // Lazy prefix matches the first stamp: "Show S01E02 - Pilot" gives "Pilot".
    val afterStamp = Regex("""^.*?\bS\d{1,2}\s*E\d{1,3}\b[\s\-\u2013:|.]*(.*)$""", RegexOption.IGNORE_CASE)
        .find(title)?.groupValues?.get(1)?.trim()
    // A stamp with nothing after it falls through to stripping the series name.
    if (!afterStamp.isNullOrEmpty()) return afterStamp
    // The series name is matched case-insensitively, and its length is cut from the title.
    val withoutShow = if (title.startsWith(seriesName, ignoreCase = true)) {
        title.substring(seriesName.length)
    } else title
    // If the title was only the series name, trimming leaves it empty, so the trimmed title is
    // returned.
    return withoutShow.trim(' ', '-', '\u2013', ':', '|').ifEmpty { title }
}

/**
 * Only a null name falls back to the numbered label; an empty name is kept.
 */
fun Season.label(): String = name ?: tr("Temporada {0}", number)

/**
 * A blank raw title comes through cleaning blank, so it is replaced by the numbered label.
 */
fun episodeTitle(episode: Episode, seriesName: String) =
    cleanEpisodeTitle(episode.title, seriesName).ifBlank { tr("Episódio {0}", episode.number) }
