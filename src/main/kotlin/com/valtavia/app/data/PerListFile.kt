package com.valtavia.app.data

import java.io.File

/**
 * Archivo por lista: la lista "principal" usa `<base>.json`;
 * el resto usa `<base>_<listId>.json`.
 */
fun perListFile(filesDir: File, baseName: String, listId: String): File =
    File(filesDir, if (listId == "principal") "$baseName.json" else "${baseName}_$listId.json")

/** Escribe en un archivo `.tmp` y lo renombra sobre el destino. */
fun File.writeAtomically(text: String) {
    // The temp file sits next to the target, so the rename stays within one directory.
    val tmp = File(parentFile, "$name.tmp")
    tmp.writeText(text)
    // `renameTo` may fail when the target already exists, so the target is deleted and the rename
    // retried.
    if (!tmp.renameTo(this)) {
        delete()
        tmp.renameTo(this)
    }
}
