/*
 * Keeps resume positions for the bound list in a StateFlow and mirrors them to that list's JSON
 * file. switchTo writes out the old list's map, clears state, then loads the new file in the
 * background. record and removeFromContinue change the map. record waits two seconds before
 * writing, while removeFromContinue and flush write at once; both of those paths cancel any
 * waiting write first. Writes hold the instance lock and keep the 500 most recently updated
 * entries.
 */
package com.valtavia.app.data

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persisted resume positions, stored per list. Writes are debounced and run in the
 * background; corrupt files degrade to empty.
 */
class WatchProgressStore(private val filesDir: File) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pendingWrite: Job? = null
    private var listId: String? = null
    private var file: File? = null
    private val _items = MutableStateFlow<Map<String, WatchProgress>>(emptyMap())
    val items: StateFlow<Map<String, WatchProgress>> = _items.asStateFlow()

    /** Bind storage to a list (or to none), writing out the previous list's progress first. */
    fun switchTo(id: String?) {
        // Rebinding the same id does nothing, so the map is neither cleared nor reloaded.
        if (id == listId) return
        file?.let { old ->
            pendingWrite?.cancel()
            // The snapshot is taken before the map is cleared below, so the old file receives the
            // old list's entries.
            val snapshot = _items.value
            scope.launch { write(old, snapshot) }
        }
        listId = id
        val newFile = id?.let { perListFile(filesDir, "watch_progress", it) }
        file = newFile
        // Cleared at once, so reads after a switch never see the previous list's entries while the
        // load is still running.
        _items.value = emptyMap()
        if (newFile != null) {
            scope.launch {
                // In loaded + fresh, the right side wins on equal keys, so anything recorded
                // before the load finishes overrides what the file held.
                val loaded = load(newFile)
                // Ignore the result if the list was switched again meanwhile.
                if (file == newFile) _items.update { fresh -> loaded + fresh }
            }
        }
    }

    /** Delete a list's progress file entirely (list deleted). */
    fun deleteFor(id: String) { scope.launch { perListFile(filesDir, "watch_progress", id).delete() } }

    fun get(kind: WatchKind, itemId: String): WatchProgress? =
        _items.value[WatchProgress.keyOf(kind, itemId)]

    fun record(progress: WatchProgress) {
        // Without a bound list, progress is dropped rather than kept in memory.
        if (file == null) return
        // Example: with durationMs 100_000, any position of 95_000 or more counts as finished. A
        // zero duration never finishes on its own, and an already finished entry stays finished.
        val finished = progress.finished ||
            (progress.durationMs > 0 && progress.positionMs >= progress.durationMs * 0.95f)
        // This timestamp decides which entries survive the 500-entry cut in write.
        val updated = progress.copy(finished = finished, updatedAtMillis = System.currentTimeMillis())
        _items.update { it + (updated.key to updated) }
        scheduleWrite()
    }

    /**
     * Remove matching unfinished entries from "continue watching" and persist immediately.
     * For episodes, [seriesId] clears all episodes of that series.
     */
    fun removeFromContinue(movieId: Long? = null, seriesId: Long? = null) {
        if (file == null) return
        _items.update { all ->
            all.filterValues { p ->
                val match = when {
                    // movieId takes precedence, so seriesId is ignored when both are given; with
                    // neither, nothing is removed.
                    movieId != null -> p.kind == WatchKind.Movie && p.itemId == movieId.toString()
                    seriesId != null -> p.kind == WatchKind.Episode && p.seriesId == seriesId
                    else -> false
                }
                // Finished entries are kept even when they match.
                !(match && !p.finished)
            }
        }
        flush()
    }

    /** Persist without waiting for the debounce delay. */
    fun flush() {
        val f = file ?: return
        // The snapshot below already holds the cancelled write's changes, so nothing is lost.
        pendingWrite?.cancel()
        val snapshot = _items.value
        scope.launch { write(f, snapshot) }
    }

    private fun scheduleWrite() {
        val f = file ?: return
        pendingWrite?.cancel()
        // Each call restarts the two-second timer, so a burst of record calls produces one write,
        // which reads the latest map.
        pendingWrite = scope.launch {
            delay(2_000)
            write(f, _items.value)
        }
    }

    /**
     * A missing file, unreadable text or a bad top-level array yields an empty map. Bad single
     * entries are skipped by the inner runCatching.
     */
    private fun load(file: File): Map<String, WatchProgress> = runCatching {
        if (!file.exists()) return emptyMap()
        val array = JSONArray(file.readText())
        (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            runCatching {
                // An unknown kind name throws, which drops just that entry.
                val kind = WatchKind.valueOf(o.getString("kind"))
                // Legacy episode entries have no "episode" field; derive the fields from the
                // old display strings instead.
                val legacy = if (kind == WatchKind.Episode && !o.has("episode")) legacyEpisode(o) else null
                WatchProgress(
                    kind = kind,
                    itemId = o.getString("itemId"),
                    title = legacy?.seriesName ?: o.getString("title"),
                    seriesId = if (o.has("seriesId")) o.getLong("seriesId") else null,
                    season = legacy?.season ?: (if (o.has("season")) o.getInt("season") else null),
                    episode = legacy?.episode ?: (if (o.has("episode")) o.getInt("episode") else null),
                    imageUrl = o.optString("imageUrl").ifEmpty { null },
                    positionMs = o.getLong("positionMs"),
                    durationMs = o.getLong("durationMs"),
                    finished = o.optBoolean("finished"),
                    updatedAtMillis = o.getLong("updatedAt"),
                )
            }.getOrNull()
        }.associateBy { it.key }
    }.getOrDefault(emptyMap())

    /**
     * Writes from concurrent coroutines on the IO dispatcher run one at a time instead of
     * overlapping.
     */
    @Synchronized
    private fun write(file: File, items: Map<String, WatchProgress>) {
        val array = JSONArray()
        // Older entries stay in memory but leave the file, so they are gone after the next load.
        items.values.sortedByDescending { it.updatedAtMillis }.take(500).forEach { p ->
            array.put(JSONObject().apply {
                put("kind", p.kind.name)
                put("itemId", p.itemId)
                put("title", p.title)
                p.seriesId?.let { put("seriesId", it) }
                p.season?.let { put("season", it) }
                p.episode?.let { put("episode", it) }
                // Null is stored as an empty string, and load turns an empty string back into
                // null.
                put("imageUrl", p.imageUrl ?: "")
                put("positionMs", p.positionMs)
                put("durationMs", p.durationMs)
                put("finished", p.finished)
                put("updatedAt", p.updatedAtMillis)
            })
        }
        // Write failures are swallowed; the in-memory map is unaffected.
        runCatching { file.writeAtomically(array.toString()) }
    }

    private companion object {
        private class LegacyEpisode(val seriesName: String?, val season: Int?, val episode: Int?)

        /** Parse the legacy "<series> · Temporada <n>" / "E<episode> · <name>" strings. */
        private fun legacyEpisode(o: JSONObject): LegacyEpisode {
            val subtitle = o.optString("subtitle")
            val marker = " · Temporada "
            /**
             * Example: "Show · Temporada 2" gives series "Show" and season 2. Without the marker,
             * the whole subtitle is the name and season is null.
             */
            val sIdx = subtitle.lastIndexOf(marker)
            val seriesName = if (sIdx >= 0) subtitle.substring(0, sIdx) else subtitle.ifEmpty { null }
            val season = if (sIdx >= 0) subtitle.substring(sIdx + marker.length).trim().toIntOrNull() else null
            /**
             * Example: the title "E5 · Pilot" gives episode 5. With no match, episode is null.
             */
            val episode = Regex("^E(\\d+) · ").find(o.optString("title"))?.groupValues?.get(1)?.toIntOrNull()
            return LegacyEpisode(seriesName, season, episode)
        }
    }
}
