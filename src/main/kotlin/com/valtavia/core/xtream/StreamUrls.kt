package com.valtavia.core.xtream

import okhttp3.HttpUrl

/** The panel's playback addresses. */
object StreamUrls {
    fun live(credentials: XtreamCredentials, streamId: Long, extension: String): HttpUrl = TODO("issue 3")

    fun movie(credentials: XtreamCredentials, streamId: Long, containerExtension: String?): HttpUrl = TODO("issue 3")

    fun episode(credentials: XtreamCredentials, episodeId: String, containerExtension: String?): HttpUrl = TODO("issue 3")
}
