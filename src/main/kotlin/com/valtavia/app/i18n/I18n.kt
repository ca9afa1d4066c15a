package com.valtavia.app.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valtavia.app.platform.LocalPrefs
import java.util.Locale

/** Estado del idioma actual (compose-observable). */
object I18n {
    var language by mutableStateOf(AppLanguage.Pt)
        private set

    private var prefs: LocalPrefs? = null

    /** Carga el idioma persistido (o deriva del locale del sistema). */
    fun init(prefs: LocalPrefs) {
        this.prefs = prefs
        val saved = prefs.getString("language")
        // A missing or unknown saved code falls back to the system locale without writing it.
        language = AppLanguage.entries.find { it.code == saved } ?: fromSystem()
    }

    /**
     * Only the language subtag counts: pt-PT and any unlisted language map to Pt.
     */
    private fun fromSystem(): AppLanguage = when (Locale.getDefault().language) {
        "en" -> AppLanguage.En
        "es" -> AppLanguage.Es
        else -> AppLanguage.Pt
    }

    fun set(lang: AppLanguage) {
        language = lang
        // Before init, prefs is null and the choice lives only in memory.
        prefs?.putString("language", lang.code)
    }

    /** Idioma expuesto para formatear fechas/números. */
    val locale: Locale get() = language.locale
}
