package com.valtavia.app.data

import com.valtavia.core.catalog.Catalog
import com.valtavia.core.catalog.CatalogSection
import com.valtavia.core.catalog.LiveChannel
import com.valtavia.core.catalog.Movie
import com.valtavia.core.catalog.Series
import java.text.Normalizer
import kotlin.comparisons.compareBy
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsLast

/**
 * A catalog with lookups precomputed once per catalog: items by id, per-category item counts and
 * sorted copies of each section.
 *
 * Hidden categories are filtered out of the source catalog up front.
 */
class CatalogIndex(sourceCatalog: Catalog, private val hiddenCategoryIds: Set<String>) {
    /**
     * With nothing hidden, the source catalog is used as is, without copying.
     */
    val catalog: Catalog = if (hiddenCategoryIds.isEmpty()) {
        sourceCatalog
    } else {
        // Drop hidden categories and anything in a hidden category, from every section.
        sourceCatalog.copy(
            live = sourceCatalog.live.withoutHidden { it.categoryIds },
            movies = sourceCatalog.movies.withoutHidden { it.categoryIds },
            series = sourceCatalog.series.withoutHidden { it.categoryIds },
        )
    }

    /** Lookup maps by id. */
    val channelsById: Map<Long, LiveChannel> = catalog.live.items.associateBy { it.streamId }
    /**
     * When two items share an id, the map keeps the last one.
     */
    val moviesById: Map<Long, Movie> = catalog.movies.items.associateBy { it.streamId }
    val seriesById: Map<Long, Series> = catalog.series.items.associateBy { it.seriesId }

    /**
     * Categories keep their catalog order, and those with no items are left out.
     */
    val liveCategories: List<CategoryCount> = catalog.live.withCounts { it.categoryIds }
    val movieCategories: List<CategoryCount> = catalog.movies.withCounts { it.categoryIds }
    val seriesCategories: List<CategoryCount> = catalog.series.withCounts { it.categoryIds }

    /** Newest first, by the provider's add date. */
    val moviesByRecent: List<Movie> =
        catalog.movies.items.sortedByDescending { it.addedAtEpochSeconds ?: 0L }

    /** Newest first, by the provider's last-modified date. */
    val seriesByRecent: List<Series> =
        catalog.series.items.sortedByDescending { it.lastModifiedEpochSeconds ?: 0L }

    /** By channel number, unnumbered channels last. */
    val channelsByNumber: List<LiveChannel> =
        catalog.live.items.sortedWith(compareBy(nullsLast(naturalOrder())) { it.number })

    private val searchNames = HashMap<String, String>()

    private fun <T> CatalogSection<T>.withoutHidden(
        itemCategories: (T) -> List<String>,
    ): CatalogSection<T> {
        // An item is dropped if any one of its categories is hidden, even when its other
        // categories are visible.
        return copy(
            categories = categories.filterNot { it.id in hiddenCategoryIds },
            items = items.filterNot { item -> itemCategories(item).any { it in hiddenCategoryIds } },
        )
    }

    /**
     * Normalized name used for search, cached per distinct string.
     */
    fun searchKey(name: String): String = searchNames.getOrPut(name) { normalizeForSearch(name) }

    private fun <T> CatalogSection<T>.withCounts(
        itemCategories: (T) -> List<String>,
    ): List<CategoryCount> {
        val counts = countsByCategory(itemCategories)
        // A category that is missing from the counts, or counted as zero, is omitted.
        return categories.mapNotNull { category ->
            counts[category.id]?.takeIf { it > 0 }?.let { CategoryCount(category, it) }
        }
    }

    /** How many items each category id holds; an item counts once in each of its categories. */
    private fun <T> CatalogSection<T>.countsByCategory(itemCategories: (T) -> List<String>): Map<String, Int> =
        items.flatMap { itemCategories(it).distinct() }.groupingBy { it }.eachCount()

    companion object {
        /**
         * NFD splits accented letters into a base letter plus a combining mark, and the regex
         * strips the marks, so "Café" becomes "cafe". lowercase() does not depend on the locale.
         */
        fun normalizeForSearch(text: String): String =
            Normalizer.normalize(text, Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
                .lowercase()
    }
}
