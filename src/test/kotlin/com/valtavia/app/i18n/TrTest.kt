/*
 * Switches the global I18n language and checks that tr translates Portuguese keys and fills
 * positional {0} placeholders, while trf fills named ones from a map. back restores Portuguese so
 * later tests see the default.
 */
package com.valtavia.app.i18n

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class TrTest {
    @AfterTest
    fun back() = I18n.set(AppLanguage.Pt)

    @Test
    fun trPicksTheLanguageAndFillsPlaceholders() {
        I18n.set(AppLanguage.Pt)
        assertEquals("Lista 3", tr("Lista {0}", 3))
        I18n.set(AppLanguage.En)
        assertEquals("Next: Jornal · 20:00", tr("A seguir: {0} · {1}", "Jornal", "20:00"))
        I18n.set(AppLanguage.Es)
        assertEquals("Silenciar", "Tirar o som".tr())
        // A key with no translation falls back to the Portuguese text.
        assertEquals("sem tradução", tr("sem tradução"))
        assertEquals("Jornal · 20:00 · 30 min", trf("{title} · {time} · {min} min", mapOf("title" to "Jornal", "time" to "20:00", "min" to 30)))
    }
}
