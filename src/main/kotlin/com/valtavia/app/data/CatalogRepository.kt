package com.valtavia.app.data

import com.valtavia.app.i18n.localized
import com.valtavia.app.i18n.tr
import com.valtavia.core.catalog.Catalog
import com.valtavia.core.catalog.CatalogCodec
import com.valtavia.core.xtream.ApiResult
import com.valtavia.core.xtream.XtreamClient
import com.valtavia.core.xtream.XtreamCredentials
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The catalog this state holds, cached or fresh, if any. */
val CatalogState.catalogOrNull: Catalog?
    get() = when (this) {
        // Loading and Failed fall back to the earlier cached catalog.
        CatalogState.Idle -> null
        is CatalogState.Loading -> cached
        is CatalogState.Ready -> catalog
        is CatalogState.Failed -> cached
    }

/**
 * Holds the full catalog for the active list, backed by a disk cache. A single
 * remote refresh runs at a time; while it runs we keep the current tree, so
 * loading never blanks the screen.
 *
 * The cache is one `CatalogCodec` JSON file per list under `filesDir/catalog`.
 * Cached lists are only removed through [forget].
 */
class CatalogRepository(
    filesDir: File,
    private val client: XtreamClient,
    private val maxAgeMillis: Long = 12 * 60 * 60_000L,
) {
    private val dir = File(filesDir, "catalog")
    private val mutex = Mutex()

    private val _state = MutableStateFlow<CatalogState>(CatalogState.Idle)
    val state: StateFlow<CatalogState> = _state.asStateFlow()

    /** Key of the list currently reflected in [state]; a switch resets to Idle. */
    private var loadedKey: String? = null

    /**
     * @param force fetches from the panel even when the cached catalog is fresh.
     * @param autoRefresh false means "never silently re-download": an already-cached
     *   catalog stays as-is no matter how old it is, and only [force] fetches anew.
     */
    suspend fun load(
        list: SavedList,
        force: Boolean,
        autoRefresh: Boolean,
    ): Unit = mutex.withLock {
        val key = listKey(list)
        // On a list switch, this clears the previous list's tree so it can't be reused as
        // `existing`.
        if (key != loadedKey) {
            loadedKey = key
            _state.value = CatalogState.Idle
        }
        // Prefer the in-memory tree, then the disk cache; Idle with neither means
        // "load now" (first time ever for this list).
        val existing = _state.value.catalogOrNull
            ?: readCache(key)?.also { _state.value = CatalogState.Ready(it) }
        // With autoRefresh off, age is ignored and only a missing catalog counts as stale. The
        // default maxAgeMillis is 12 × 3,600,000 = 43,200,000 ms.
        val stale = existing == null ||
            (autoRefresh && System.currentTimeMillis() - existing.fetchedAtMillis > maxAgeMillis)
        if (!force && !stale) return  // cached and fresh: nothing to do

        // An unparsable panel URL fails without contacting the panel.
        val server = list.serverUrl.toHttpUrlOrNull()
        if (server == null) {
            _state.value = CatalogState.Failed(tr("O endereço da lista é inválido."), existing)
            return
        }

        _state.value = CatalogState.Loading(emptySet(), existing)
        val credentials = XtreamCredentials(
            server = server,
            username = list.username,
            password = list.password,
        )
        // Progress only appends while the state is still Loading, so it never overwrites a
        // finished or failed state.
        val result = client.fetchCatalog(credentials, { part ->
            _state.update { s ->
                if (s is CatalogState.Loading) s.copy(loadedParts = s.loadedParts + part) else s
            }
        })
        _state.value = when (result) {
            is ApiResult.Ok -> {
                // A failed cache write only loses the disk copy; the fetched catalog is still
                // shown.
                runCatching { writeCache(key, result.value) }
                CatalogState.Ready(result.value)
            }
            is ApiResult.Error -> {
                // Keeps `existing` so a failed refresh still shows the last good tree.
                CatalogState.Failed(result.failure.localized(), existing)
            }
        }
    }

    private suspend fun readCache(key: String): Catalog? = withContext(Dispatchers.IO) {
        val file = File(dir, "$key.json")
        // A missing file returns null, which load treats as stale and fetches.
        if (!file.exists()) return@withContext null
        file.inputStream().buffered().use { CatalogCodec.read(key, it) }
    }

    /** Writes to a temp file and renames it over the target, so a crash mid-write
     * can never leave a truncated cache. */
    private suspend fun writeCache(key: String, catalog: Catalog) = withContext(Dispatchers.IO) {
        dir.mkdirs()
        val tmp = File(dir, "$key.json.tmp")
        tmp.outputStream().buffered().use { CatalogCodec.write(key, catalog, it) }
        val target = File(dir, "$key.json")
        if (!tmp.renameTo(target)) {
            // rename over an existing file can fail: fall back to delete + rename.
            target.delete()
            tmp.renameTo(target)
        }
    }

    /** Drops the cached catalog and the in-memory tree for [list]. */
    suspend fun forget(list: SavedList) = mutex.withLock {
        val key = listKey(list)
        withContext(Dispatchers.IO) { File(dir, "$key.json").delete() }
        // Only resets the state when the forgotten list is the one being shown.
        if (key == loadedKey) {
            loadedKey = null
            _state.value = CatalogState.Idle
        }
    }

    companion object {
        /**
         * Stable cache key for one list: a hash of the panel URL and the username.
         * For a partner code the code stands in for the panel URL.
         */
        fun listKey(list: SavedList): String {
            // The "code:" prefix keeps a partner code from matching a panel URL with the same
            // text.
            val base = list.partnerCode?.let { "code:$it" } ?: list.serverUrl
            val digest = MessageDigest.getInstance("SHA-256")
                .digest((base + "\u0000" + list.username).toByteArray())
            // Keeps the first 16 of SHA-256's 32 bytes; each byte becomes two hex digits, so every
            // key is a 32-character file name.
            return digest.take(16).joinToString("") { "%02x".format(it) }
        }
    }
}
