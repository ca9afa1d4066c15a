/*
 * Creates a Coil ImageLoader whose network fetches go through one OkHttp client that sets a fixed
 * User-Agent header on each request. Images are cached in memory up to 20 percent of the memory
 * Coil measures for the context. On disk they are cached under cacheDir/artwork up to 250 MiB, and
 * crossfade is enabled.
 */
package com.valtavia.app.platform

import coil3.ImageLoader
import coil3.PlatformContext
import coil3.Uri
import coil3.ComponentRegistry
import coil3.disk.DiskCache
import coil3.disk.directory
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.crossfade
import java.io.File
import okhttp3.OkHttpClient

/**
 * ImageLoader Coil com cache em disco e fetcher OkHttp com User-Agent próprio.
 */
fun buildImageLoader(
    context: PlatformContext,
    cacheDir: File
): ImageLoader {
    val http =
        OkHttpClient
            .Builder()
            .addInterceptor { chain ->
                chain.proceed(
                    chain
                        .request()
                        .newBuilder()
                        .header("User-Agent", "ValtaVia/1.0")
                        .build()
                )
            }.build()

    val components =
        ComponentRegistry
            .Builder()
            .add(
                OkHttpNetworkFetcherFactory(callFactory = { http }),
                Uri::class
            ).build()

    return ImageLoader
        .Builder(context)
        .components(components)
        .memoryCache {
            MemoryCache
                .Builder()
                .maxSizePercent(context, percent = 0.20)
                .build()
        }.diskCache {
            DiskCache
                .Builder()
                .directory(cacheDir.resolve("artwork"))
                .maxSizeBytes(250L * 1024 * 1024)
                .build()
        }.crossfade(true)
        .build()
}
