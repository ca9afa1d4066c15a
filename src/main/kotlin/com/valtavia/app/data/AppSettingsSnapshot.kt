package com.valtavia.app.data

/**
 * Snapshot of the app preferences and saved lists.
 */
data class AppSettingsSnapshot(
    val layoutMode: LayoutMode?,
    val acceptedTermsVersion: Int,
    val lists: List<SavedList>,
    private val activeListId: String?,
    val prefs: AppPrefs,
) {
    /** The list matching the active id, or the first list when none matches. */
    val activeList: SavedList?
        get() = lists.firstOrNull { it.id == activeListId } ?: lists.firstOrNull()
}
