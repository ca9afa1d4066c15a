/*
 * Loads a catalog from IptvPanelStub into a CatalogRepository over a temporary folder and checks
 * its counts and derived data. It then opens a second repository over the same folder, with the
 * panel stopped, and expects an equal Ready catalog, which can only come from what the first load
 * wrote there.
 */
package com.valtavia.app.data

import com.valtavia.core.catalog.AdultContent
import com.valtavia.core.xtream.XtreamClient
import com.valtavia.stubs.IptvPanelStub
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking

class CatalogRepositoryTest {
    @Test
    fun catalogLoadsAndSurvivesAReloadFromTheDiskCache() = runBlocking {
        val dir = createTempDirectory("catalog").toFile()
        val panel = IptvPanelStub()
        val list = SavedList("1", "Demo", panel.start(), "demo", "demo")
        val fresh = CatalogRepository(dir, XtreamClient())
        fresh.load(list, force = false, autoRefresh = true)
        // Stopping the panel here means the second load cannot reach it.
        panel.stop()
        val catalog = assertIs<CatalogState.Ready>(fresh.state.value).catalog
        assertEquals(listOf(4, 4, 2), listOf(catalog.live.items.size, catalog.movies.items.size, catalog.series.items.size))
        assertEquals(2021, catalog.movies.items.first { it.streamId == 201L }.year)
        assertEquals(setOf("3", "12"), AdultContent.adultCategoryIds(catalog))

        // A new repository over the same folder, with the panel gone, shows the cached catalog.
        val reopened = CatalogRepository(dir, XtreamClient())
        reopened.load(list, force = false, autoRefresh = true)
        assertEquals(catalog, assertIs<CatalogState.Ready>(reopened.state.value).catalog)
        dir.deleteRecursively()
        Unit
    }
}
