package com.valtavia.app.data

/**
 * Persisted playback position for one title. positionMs/durationMs drive resume;
 * finished marks a title as watched.
 */
data class WatchProgress(
    val kind: WatchKind,
    val itemId: String,
    val title: String,
    /** Series-level grouping for episodes. */
    val seriesId: Long?,
    val season: Int?,
    val episode: Int?,
    val imageUrl: String?,
    val positionMs: Long,
    val durationMs: Long,
    val finished: Boolean,
    val updatedAtMillis: Long,
) {
    val key: String get() = keyOf(kind, itemId)

    val fraction: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f

    /**
     * Resume needs at least 30 seconds watched and not finished.
     */
    val resumable: Boolean get() = !finished && positionMs >= 30_000

    companion object {
        /**
         * Episode with itemId 42 gives "episode:42"; the prefix keeps movie and episode ids apart.
         */
        fun keyOf(kind: WatchKind, itemId: String) = "${kind.name.lowercase()}:$itemId"
    }
}
