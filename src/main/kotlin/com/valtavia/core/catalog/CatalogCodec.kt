/*
 * Turns a Catalog into one JSON document and back for the on-disk cache. write puts the format
 * number and the list's key at the root, next to fetchedAtMillis and the three sections, each
 * built by the json helper. read checks both tags, then rebuilds the sections with section and the
 * nullable getters, and any exception along the way becomes null. Both sides must use the same key
 * names, some of which differ from the property names: addedAt, container, lastModified and
 * trailer.
 */
package com.valtavia.core.catalog

import java.io.InputStream
import java.io.OutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** The on-disk cache format of a [Catalog]: one JSON document per list, tagged with the list's key. */
object CatalogCodec {
    /** Bumped when the layout below changes, so an older cache is read as missing. */
    private const val FORMAT = 1

    /** Null when the stream is not a catalog written for [key]. */
    fun read(key: String, input: InputStream): Catalog? = runCatching {
        // A top-level value that is not an object reads as missing, and a malformed stream throws
        // inside runCatching and also ends as null.
        val root = JSONTokener(input.reader(Charsets.UTF_8)).nextValue() as? JSONObject ?: return null
        // A cache tagged with another FORMAT or written for another list is ignored, even when its
        // sections would parse.
        if (root.optInt("format") != FORMAT || root.optString("key") != key) return null
        // Required fields use the throwing get calls, so a cache missing any section, id or name
        // is rejected whole rather than partly loaded.
        Catalog(
            live = root.getJSONObject("live").section { o ->
                LiveChannel(o.getLong("streamId"), o.getString("name"), o.int("number"), o.ids(), o.str("iconUrl"))
            },
            movies = root.getJSONObject("movies").section { o ->
                Movie(
                    o.getLong("streamId"), o.getString("name"), o.int("year"), o.ids(), o.long("addedAt"),
                    o.str("container"), o.str("posterUrl"), o.double("rating"),
                )
            },
            series = root.getJSONObject("series").section { o ->
                Series(
                    o.getLong("seriesId"), o.getString("name"), o.ids(), o.long("lastModified"), o.str("coverUrl"),
                    o.strings("backdropUrls"), o.double("rating"), o.int("year"), o.str("genre"), o.str("plot"),
                    o.str("trailer"),
                )
            },
            fetchedAtMillis = root.getLong("fetchedAtMillis"),
        )
    }.getOrNull()

    /**
     * Writes the whole document and flushes, but leaves output open; closing it is up to the
     * caller.
     */
    fun write(key: String, catalog: Catalog, output: OutputStream) {
        val root = JSONObject()
            .put("format", FORMAT)
            .put("key", key)
            .put("fetchedAtMillis", catalog.fetchedAtMillis)
            .put("live", catalog.live.json { c ->
                JSONObject().put("streamId", c.streamId).put("name", c.name).put("number", c.number)
                    .put("categoryIds", JSONArray(c.categoryIds)).put("iconUrl", c.iconUrl)
            })
            .put("movies", catalog.movies.json { m ->
                JSONObject().put("streamId", m.streamId).put("name", m.name).put("year", m.year)
                    .put("categoryIds", JSONArray(m.categoryIds)).put("addedAt", m.addedAtEpochSeconds)
                    .put("container", m.containerExtension).put("posterUrl", m.posterUrl).put("rating", m.rating)
            })
            .put("series", catalog.series.json { s ->
                JSONObject().put("seriesId", s.seriesId).put("name", s.name).put("categoryIds", JSONArray(s.categoryIds))
                    .put("lastModified", s.lastModifiedEpochSeconds).put("coverUrl", s.coverUrl)
                    .put("backdropUrls", JSONArray(s.backdropUrls)).put("rating", s.rating).put("year", s.year)
                    .put("genre", s.genre).put("plot", s.plot).put("trailer", s.trailerYoutubeId)
            })
        val writer = output.writer(Charsets.UTF_8)
        root.write(writer)
        // The writer buffers, so without this flush bytes could stay in it when the caller closes
        // only output.
        writer.flush()
    }

    /**
     * Shapes a section as {"categories":[{"id","name"}],"items":[...]}, the same layout section
     * reads back.
     */
    private fun <T> CatalogSection<T>.json(item: (T) -> JSONObject): JSONObject = JSONObject()
        .put("categories", JSONArray(categories.map { JSONObject().put("id", it.id).put("name", it.name) }))
        .put("items", JSONArray(items.map(item)))

    /**
     * Both arrays are required, and one bad element throws and fails the whole read.
     */
    private fun <T> JSONObject.section(item: (JSONObject) -> T): CatalogSection<T> {
        val categories = getJSONArray("categories")
        val items = getJSONArray("items")
        return CatalogSection(
            categories = List(categories.length()) { i ->
                categories.getJSONObject(i).let { Category(it.getString("id"), it.getString("name")) }
            },
            items = List(items.length()) { i -> item(items.getJSONObject(i)) },
        )
    }

    // A null value is never put (org.json drops the key), so a missing key reads back as null.
    private fun JSONObject.str(name: String): String? = if (has(name)) getString(name) else null
    /**
     * A key that is present but holds a value of the wrong type throws rather than reading as
     * null.
     */
    private fun JSONObject.int(name: String): Int? = if (has(name)) getInt(name) else null
    private fun JSONObject.long(name: String): Long? = if (has(name)) getLong(name) else null
    private fun JSONObject.double(name: String): Double? = if (has(name)) getDouble(name) else null
    /**
     * There is no has check here, so a missing array fails the read; write always puts these
     * lists, even when empty.
     */
    private fun JSONObject.strings(name: String): List<String> =
        getJSONArray(name).let { a -> List(a.length()) { a.getString(it) } }
    /**
     * Every item in every section must carry its categoryIds array.
     */
    private fun JSONObject.ids(): List<String> = strings("categoryIds")
}
