package com.valtavia.core.catalog

/** The whole catalog of one list, as the panel sent it; [fetchedAtMillis] is when it was fetched. */
data class Catalog(
    val live: CatalogSection<LiveChannel>,
    val movies: CatalogSection<Movie>,
    val series: CatalogSection<Series>,
    val fetchedAtMillis: Long,
)

/** One part of the catalog: its categories and its items. */
data class CatalogSection<T>(
    val categories: List<Category>,
    val items: List<T>,
)

data class Category(val id: String, val name: String)

data class LiveChannel(
    val streamId: Long,
    val name: String,
    val number: Int?,
    val categoryIds: List<String>,
    val iconUrl: String?,
)

/** A VOD title. [name] may end with "(yyyy)". */
data class Movie(
    val streamId: Long,
    val name: String,
    val year: Int?,
    val categoryIds: List<String>,
    val addedAtEpochSeconds: Long?,
    val containerExtension: String?,
    val posterUrl: String?,
    val rating: Double?,
)

data class Series(
    val seriesId: Long,
    val name: String,
    val categoryIds: List<String>,
    val lastModifiedEpochSeconds: Long?,
    val coverUrl: String?,
    val backdropUrls: List<String>,
    val rating: Double?,
    val year: Int?,
    val genre: String?,
    val plot: String?,
    val trailerYoutubeId: String?,
)

/** The seasons of one series with their episodes. */
data class SeriesDetails(val seasons: List<Season>) {
    /** Every episode, season by season, in play order. */
    val allEpisodes: List<Episode> get() = seasons.flatMap { it.episodes }

    /** The episode that plays after [episodeId], or null for the last one (or an unknown id). */
    fun episodeAfter(episodeId: String): Episode? {
        val all = allEpisodes
        val i = all.indexOfFirst { it.id == episodeId }
        return if (i < 0) null else all.getOrNull(i + 1)
    }
}

data class Season(val number: Int, val name: String?, val episodes: List<Episode>)

data class Episode(
    val id: String,
    val number: Int,
    val season: Int,
    val title: String,
    val containerExtension: String?,
    val durationSeconds: Int?,
    val imageUrl: String?,
)

data class MovieDetails(
    val backdropUrls: List<String>,
    val rating: Double?,
    val genre: String?,
    val durationSeconds: Int?,
    val plot: String?,
    /** A YouTube id, or a full URL. */
    val trailerYoutubeId: String?,
    val cast: String?,
    val director: String?,
)

/** One programme of a channel's short EPG; times in epoch seconds. */
data class EpgEntry(
    val title: String,
    val description: String?,
    val startEpochSeconds: Long,
    val endEpochSeconds: Long,
) {
    fun isOnAirAt(nowSeconds: Long): Boolean = nowSeconds in startEpochSeconds until endEpochSeconds
}
