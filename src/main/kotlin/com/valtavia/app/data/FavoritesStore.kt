package com.valtavia.app.data

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Favoritos persistidos por lista en un archivo JSON. Conservamos en memoria
 * el mapa completo y escribimos el archivo en `Dispatchers.IO`; las lecturas
 * que necesita la UI van por el [items] StateFlow para que los cambios se vean
 * al instante.
 */
class FavoritesStore(private val filesDir: File) {

    // One task at a time, in launch order: a list's load ends before a later toggle's write, and
    // writes land in the order of their toggles.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private val io = Mutex()
    private var file: File? = null
    private var listId: String? = null

    private val _items = MutableStateFlow<Map<String, Favorite>>(emptyMap())
    val items: StateFlow<Map<String, Favorite>> = _items.asStateFlow()

    fun switchTo(id: String?) {
        if (id == listId) return
        listId = id
        val target = id?.let { perListFile(filesDir, "favorites", it) }
        file = target
        // Cleared at once so the previous list's favorites never show while the new file loads.
        _items.value = emptyMap()
        if (target != null) {
            scope.launch {
                // Shares the lock with write and delete. In `loaded + it`, entries toggled during
                // the read override loaded ones.
                val loaded = io.withLock { load(target) }
                // Solo se aplica si la lista activa no cambió durante la lectura.
                if (file == target) _items.update { loaded + it }
            }
        }
    }

    /** Alterna el favorito y persiste el nuevo estado. */
    fun toggle(kind: FavoriteKind, id: Long) {
        // Does nothing while no list is active.
        val f = file ?: return
        val key = Favorite.keyOf(kind, id)
        _items.update { current ->
            if (key in current) current - key
            else current + (key to Favorite(kind, id, System.currentTimeMillis()))
        }
        // The snapshot is read after the update, so the write includes this toggle. While the list
        // stays bound (switchTo makes a new File each time), the write takes the state at its turn,
        // which holds the favorites loaded since.
        val snapshot = _items.value
        scope.launch { io.withLock { write(f, if (file === f) _items.value else snapshot) } }
    }

    /** Borra el archivo de favoritos de una cuenta que se está eliminando. */
    fun deleteFor(id: String) {
        scope.launch { io.withLock { perListFile(filesDir, "favorites", id).delete() } }
    }

    private fun load(file: File): Map<String, Favorite> {
        // A missing, unreadable or non-array file yields an empty map.
        return runCatching {
            // `runCatching` is inline, so this returns from `load` itself.
            if (!file.exists()) return emptyMap()
            val arr = JSONArray(file.readText())
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // A malformed entry, such as an unknown kind or a missing field, is dropped
                // without discarding the others.
                runCatching {
                    Favorite(
                        kind = FavoriteKind.valueOf(o.getString("kind")),
                        id = o.getLong("id"),
                        addedAtMillis = o.getLong("addedAt"),
                    )
                }.getOrNull()
            }.associateBy { it.key }
        }.getOrDefault(emptyMap())
    }

    private fun write(file: File, items: Map<String, Favorite>) {
        val arr = JSONArray()
        items.values.forEach { f ->
            arr.put(JSONObject().apply {
                put("kind", f.kind.name)
                put("id", f.id)
                put("addedAt", f.addedAtMillis)
            })
        }
        // Write failures are ignored, and the in-memory state stays as it is.
        runCatching { file.writeAtomically(arr.toString()) }
    }
}
