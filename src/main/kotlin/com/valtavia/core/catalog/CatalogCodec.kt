package com.valtavia.core.catalog

import java.io.InputStream
import java.io.OutputStream

/** The on-disk cache format of a [Catalog]: one JSON document per list, tagged with the list's key. */
object CatalogCodec {
    /** Null when the stream is not a catalog written for [key]. */
    fun read(key: String, input: InputStream): Catalog? = TODO("issue 3")

    fun write(key: String, catalog: Catalog, output: OutputStream): Unit = TODO("issue 3")
}
