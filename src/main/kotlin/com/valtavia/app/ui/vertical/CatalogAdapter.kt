/*
 * Bundles accessor functions that read display fields from any item type T; progress defaults to
 * null.
 */
package com.valtavia.app.ui.vertical

class CatalogAdapter<T>(
    val key: (T) -> Long,
    val name: (T) -> String,
    val poster: (T) -> String?,
    val rating: (T) -> Double?,
    val year: (T) -> Int?,
    val categoryIds: (T) -> List<String>,
    val progress: (T) -> Float? = { null },
)
