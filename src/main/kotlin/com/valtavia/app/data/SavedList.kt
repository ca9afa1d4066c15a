package com.valtavia.app.data

/**
 * A stored list account. The partner fields and the remote id are optional.
 */
data class SavedList(
    val id: String,
    val name: String,
    val serverUrl: String,
    val username: String,
    val password: String,
    /** Partner brand code, set for accounts added through a provider login. */
    val partnerCode: String? = null,
    /** Display label for the server. */
    val partnerName: String? = null,
    /** Provider's account id. */
    val remoteId: String? = null,
) {
    /** The partner name, or else the server address without scheme and trailing slashes. */
    val serverLabel: String
        get() = partnerName ?: serverUrl.substringAfter("://").trimEnd('/')
}
