/*
 * Covers two desktop helpers. DesktopBack is a shared registry of back handlers: dispatch runs
 * only the most recently added enabled entry and reports whether one ran. FilePrefs must keep
 * strings in its file across instances and treat a null put as removal.
 */
package com.valtavia.app.platform

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PlatformTest {
    @Test
    fun dispatchCallsTheLastEnabledHandler() {
        val calls = mutableListOf<String>()
        val first = DesktopBack.Entry(true) { calls += "first" }
        val second = DesktopBack.Entry(true) { calls += "second" }
        val disabled = DesktopBack.Entry(false) { calls += "disabled" }
        DesktopBack.add(first); DesktopBack.add(second); DesktopBack.add(disabled)
        try {
            assertTrue(DesktopBack.dispatch())
            // With the top entry disabled, dispatch falls through to the earlier enabled one.
            second.enabled = false
            assertTrue(DesktopBack.dispatch())
            assertEquals(listOf("second", "first"), calls)
        } finally {
            // Removing every entry in finally leaves the global registry empty for other tests,
            // even when an assertion fails.
            listOf(first, second, disabled).forEach(DesktopBack::remove)
        }
        assertFalse(DesktopBack.hasHandler())
        assertFalse(DesktopBack.dispatch())
    }

    @Test
    fun filePrefsKeepsAValueAcrossAReload() {
        val file = Files.createTempDirectory("prefs").resolve("prefs/ui.properties").toFile()
        FilePrefs(file).apply {
            putString("language", "es")
            putString("gone", "x")
            putString("gone", null)
        }
        val reloaded = FilePrefs(file)
        assertEquals("es", reloaded.getString("language"))
        assertNull(reloaded.getString("gone"))
    }
}
