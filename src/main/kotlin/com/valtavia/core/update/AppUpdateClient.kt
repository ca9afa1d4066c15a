package com.valtavia.core.update

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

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

/**
 * Reads the update feed at [feedPath] under [baseUrl] and downloads the file it names. The feed is
 * `{"versionCode": 2, "versionName": "1.1.0", "notes": {"pt": "...", "en": "...", "es": "..."},
 * "url": "ValtaVia-1.1.0.msi", "sha256": "<hex>"}`; a relative `url` is taken from the feed's own address.
 */
class AppUpdateClient(private val baseUrl: HttpUrl, private val feedPath: String) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Null on any failure. */
    suspend fun latest(): AppRelease? = withContext(Dispatchers.IO) {
        val feed = baseUrl.resolve(feedPath) ?: return@withContext null
        runCatching {
            http.newCall(Request.Builder().url(feed).build()).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val json = JSONObject(response.body.string())
                val notes = json.optJSONObject("notes")
                AppRelease(
                    versionCode = json.getInt("versionCode"),
                    versionName = json.getString("versionName"),
                    notes = notes?.keySet()?.associateWith { notes.getString(it) }.orEmpty(),
                    url = feed.resolve(json.getString("url"))?.toString() ?: return@use null,
                    sha256 = json.getString("sha256"),
                )
            }
        }.getOrNull()
    }

    /**
     * Streams the release's file into [target] and checks it against the feed's SHA-256; a file that
     * does not match is deleted. [onProgress] gets the fraction done, 0..1.
     */
    suspend fun download(release: AppRelease, target: File, onProgress: (Float) -> Unit): DownloadResult =
        withContext(Dispatchers.IO) {
            val url = release.url.toHttpUrlOrNull() ?: return@withContext DownloadResult.Failed
            val digest = MessageDigest.getInstance("SHA-256")
            val result = try {
                http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) return@use DownloadResult.Failed
                    val total = response.body.contentLength()
                    target.parentFile?.mkdirs()
                    response.body.byteStream().use { input ->
                        target.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var done = 0L
                            while (true) {
                                // Dismissing the dialog cancels the download between two chunks.
                                ensureActive()
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                digest.update(buffer, 0, n)
                                done += n
                                if (total > 0) onProgress((done.toFloat() / total).coerceAtMost(1f))
                            }
                        }
                    }
                    onProgress(1f)
                    val hex = digest.digest().joinToString("") { "%02x".format(it) }
                    if (hex.equals(release.sha256.trim(), ignoreCase = true)) DownloadResult.Ok(target)
                    else DownloadResult.ChecksumMismatch
                }
            } catch (_: IOException) {
                DownloadResult.Failed
            }
            // Nothing but a checked file stays in the updates folder.
            if (result !is DownloadResult.Ok) target.delete()
            result
        }
}
