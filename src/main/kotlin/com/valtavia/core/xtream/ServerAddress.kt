package com.valtavia.core.xtream

import okhttp3.HttpUrl

sealed interface ServerAddressResult {
    /** [username]/[password] are set when a full list link was pasted. */
    data class Valid(val baseUrl: HttpUrl, val username: String?, val password: String?) : ServerAddressResult

    /** [reason] is a Portuguese key for `tr`. */
    data class Invalid(val reason: String) : ServerAddressResult
}

/** Checks the server address a user typed or pasted. */
object ServerAddress {
    fun parse(input: String): ServerAddressResult = TODO("issue 3")
}
