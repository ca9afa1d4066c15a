package com.valtavia.core.xtream

import okhttp3.HttpUrl

/** The panel's playback addresses. */
object StreamUrls {
    /** The container asked for when the panel named none. */
    private const val DEFAULT_CONTAINER = "mp4"

    fun live(credentials: XtreamCredentials, streamId: Long, extension: String): HttpUrl =
        url(credentials, "live", "$streamId.$extension")

    fun movie(credentials: XtreamCredentials, streamId: Long, containerExtension: String?): HttpUrl =
        url(credentials, "movie", "$streamId.${containerExtension ?: DEFAULT_CONTAINER}")

    fun episode(credentials: XtreamCredentials, episodeId: String, containerExtension: String?): HttpUrl =
        url(credentials, "series", "$episodeId.${containerExtension ?: DEFAULT_CONTAINER}")

    /** `<server>/<kind>/<user>/<password>/<file>`. */
    private fun url(credentials: XtreamCredentials, kind: String, file: String): HttpUrl =
        credentials.server.newBuilder()
            .addPathSegment(kind)
            .addPathSegment(credentials.username)
            .addPathSegment(credentials.password)
            .addPathSegment(file)
            .build()
}
