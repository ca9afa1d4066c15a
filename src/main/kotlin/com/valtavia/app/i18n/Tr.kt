package com.valtavia.app.i18n

import com.valtavia.core.xtream.AuthResult

/**
 * Traduce una clave PT-BR (las cadenas ya escritas en el código son la clave canónica). Con tokens
 * posicionales `{0}`, `{1}`, …
 */
fun tr(pt: String, vararg args: Any): String {
    var s = when (I18n.language) {
        AppLanguage.Pt -> pt
        // A missing translation falls back to the Portuguese key itself.
        AppLanguage.En -> Translations.en[pt] ?: pt
        AppLanguage.Es -> Translations.es[pt] ?: pt
    }
    // Tokens are replaced in index order, so an argument containing "{1}" is itself replaced.
    args.forEachIndexed { i, a -> s = s.replace("{$i}", a.toString()) }
    return s
}

/** Forma de extensión de [tr], sin argumentos. */
fun String.tr(): String = tr(this)

/** Como [tr], con tokens por nombre: `{time}` toma `args["time"]`. */
fun trf(template: String, args: Map<String, Any>): String =
    args.entries.fold(tr(template)) { s, (k, v) -> s.replace("{$k}", v.toString()) }

/** Traduce el mensaje de un fallo de login. */
fun AuthResult.Failure.localized(): String = when (this) {
    is AuthResult.HttpError -> tr("O servidor respondeu com erro ({0}). Tente de novo em instantes.", code)
    else -> tr(message)
}
