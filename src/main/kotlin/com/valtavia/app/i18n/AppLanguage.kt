/*
 * Pairs each UI language with a stored code, display label and formatting locale.
 */
package com.valtavia.app.i18n

import java.util.Locale

/** Idiomas soportados por la UI. */
enum class AppLanguage(val code: String, val label: String, val locale: Locale) {
    Pt("pt-BR", "Português (Brasil)", Locale.forLanguageTag("pt-BR")),
    /**
     * The stored code is "en", but formatting uses en-US.
     */
    En("en", "English", Locale.forLanguageTag("en-US")),
    Es("es", "Español", Locale.forLanguageTag("es-ES")),
}
