package com.valtavia.core.xtream

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

sealed interface ServerAddressResult {
    /** [username]/[password] are set when a full list link was pasted. */
    data class Valid(val baseUrl: HttpUrl, val username: String?, val password: String?) : ServerAddressResult

    /** [reason] is a Portuguese key for `tr`. */
    data class Invalid(val reason: String) : ServerAddressResult
}

/** Checks the server address a user typed or pasted. */
object ServerAddress {
    fun parse(input: String): ServerAddressResult {
        val text = input.trim()
        if (text.isEmpty()) return ServerAddressResult.Invalid("Informe a URL do servidor.")
        if (text.any { it.isWhitespace() }) return ServerAddressResult.Invalid("A URL do servidor não pode ter espaços.")
        if (!text.startsWith("http://", ignoreCase = true) && !text.startsWith("https://", ignoreCase = true)) {
            return ServerAddressResult.Invalid("Use um endereço que comece com http:// ou https://.")
        }
        val url = text.toHttpUrlOrNull()
            ?: return ServerAddressResult.Invalid("Endereço inválido. Exemplo: http://servidor.com:8080")
        // The panel lives at the root: a pasted list link (…/get.php?username=…&password=…) keeps
        // only its scheme, host and port, and hands over the credentials it carries.
        val base = HttpUrl.Builder().scheme(url.scheme).host(url.host).port(url.port).build()
        return ServerAddressResult.Valid(
            baseUrl = base,
            username = url.queryParameter("username")?.takeIf { it.isNotEmpty() },
            password = url.queryParameter("password")?.takeIf { it.isNotEmpty() },
        )
    }
}
