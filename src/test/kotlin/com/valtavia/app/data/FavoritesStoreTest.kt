package com.valtavia.app.data

import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import org.json.JSONArray

class FavoritesStoreTest {
    @Test
    fun aToggleWhileTheListLoadsKeepsTheSavedFavorites() {
        val dir = createTempDirectory("favorites").toFile()
        val file = perListFile(dir, "favorites", "a")
        // Enough saved favorites that the load is still running when the toggle comes.
        file.writeText((1..50_000).joinToString(",", "[", "]") { """{"kind":"Movie","id":$it,"addedAt":0}""" })
        val store = FavoritesStore(dir)
        store.switchTo("a")
        store.toggle(FavoriteKind.Channel, 1)
        // The toggle's write replaces the file, and keeps what was saved.
        while ("Channel" !in file.readText()) Thread.sleep(20)
        assertEquals(50_001, JSONArray(file.readText()).length())
    }
}
