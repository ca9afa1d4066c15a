package com.valtavia.app.data

/** A user favorite, in-memory, with the time it was added. */
data class Favorite(val kind: FavoriteKind, val id: Long, val addedAtMillis: Long) {
    /**
     * Identity `"kind:id"`, built by [keyOf]. The enum-derived lowercase prefix keeps the
     * channel/movie/series keyspaces disjoint.
     */
    val key: String
        get() = keyOf(kind, id)

    /**
     * Renaming a FavoriteKind constant changes these keys, so keys built before and after no
     * longer match.
     */
    companion object {
        /** Formats the `"kind:id"` key. */
        fun keyOf(kind: FavoriteKind, id: Long): String = "${kind.name.lowercase()}:$id"
    }
}
