package com.valtavia.core.update

import java.io.File
import okhttp3.HttpUrl

/** A release as the update feed describes it. [notes] are keyed "pt", "en", "es". */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val notes: Map<String, String>,
    val url: String,
    val sha256: String,
)

sealed interface DownloadResult {
    data class Ok(val file: File) : DownloadResult
    data object ChecksumMismatch : DownloadResult
    data object Failed : DownloadResult
}

/** Reads the update feed at [feedPath] under [baseUrl] and downloads the file it names. */
class AppUpdateClient(private val baseUrl: HttpUrl, private val feedPath: String) {
    /** Null on any failure. */
    suspend fun latest(): AppRelease? = TODO("issue 5")

    /** [onProgress] gets the fraction done, 0..1. */
    suspend fun download(release: AppRelease, target: File, onProgress: (Float) -> Unit): DownloadResult = TODO("issue 5")
}
