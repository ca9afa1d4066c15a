package com.valtavia.core.partner

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** One connection pool for the partner API's clients. */
internal val partnerHttp: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .build()

/** An answer of the partner API: the HTTP status and the body as text. */
internal class ApiReply(val code: Int, val body: String) {
    val ok: Boolean get() = code in 200..299

    /** The body as a JSON object; throws on a body that is not one. */
    fun json(): JSONObject = JSONObject(body)
}

/**
 * GETs [url], or POSTs [json] to it, off the main thread. Null when the request did not get an
 * answer (no network, timeout, refused connection...).
 */
internal suspend fun partnerCall(url: HttpUrl, json: JSONObject? = null): ApiReply? = withContext(Dispatchers.IO) {
    val request = Request.Builder().url(url)
        .apply { if (json != null) post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())) }
        .build()
    try {
        partnerHttp.newCall(request).execute().use { ApiReply(it.code, it.body.string()) }
    } catch (_: IOException) {
        null
    }
}

/** This address with the path [segments] added below it. */
internal fun HttpUrl.below(vararg segments: String): HttpUrl.Builder =
    newBuilder().apply { segments.forEach(::addPathSegment) }
