/*
 * Keeps string preferences in a properties file that is loaded once at construction. Every put
 * rewrites the whole file through a temporary sibling file and a rename.
 */
package com.valtavia.app.platform

import java.io.File
import java.util.Properties

/** LocalPrefs em arquivo .properties; leitura única na criação. */
class FilePrefs(
    private val file: File
) : LocalPrefs {
    private val props = Properties()

    init {
        // A missing or unreadable file leaves the map empty, because load errors are swallowed.
        if (file.exists()) runCatching { file.inputStream().use(props::load) }
    }

    @Synchronized
    override fun getString(key: String): String? = props.getProperty(key)

    @Synchronized
    override fun putString(key: String, value: String?) {
        if (value == null) props.remove(key) else props.setProperty(key, value)
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.outputStream().use { props.store(it, "ValtaVia") }
        // If the rename fails, the old file is deleted and the rename is tried once more.
        if (!tmp.renameTo(file)) { // substituição atômica best-effort
            file.delete()
            tmp.renameTo(file)
        }
    }
}
