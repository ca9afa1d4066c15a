/*
 * Turns each Preferences value from upstream into an AppSettingsSnapshot and emits it, so every
 * stored change yields a new snapshot.
 */
package com.valtavia.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SnapshotFlow(
    private val upstream: Flow<Preferences>,
    private val settings: AppSettings,
) : Flow<AppSettingsSnapshot> {
    override suspend fun collect(collector: FlowCollector<AppSettingsSnapshot>) {
        upstream.collect { p ->
            val lists = settings.readLists(p)
            // A missing or unknown layout name gives a null layoutMode, and a missing terms
            // version reads as 0.
            val snapshot = AppSettingsSnapshot(
                layoutMode = p[AppSettings.KEY_LAYOUT]?.let { runCatching { LayoutMode.valueOf(it) }.getOrNull() },
                acceptedTermsVersion = p[AppSettings.KEY_TERMS_VERSION] ?: 0,
                lists = lists,
                // Falls back to the first list when no active list is stored.
                activeListId = p[AppSettings.KEY_ACTIVE_LIST] ?: lists.firstOrNull()?.id,
                prefs = settings.readPrefs(p),
            )
            // Emits inside upstream's collect, so each upstream value waits until the collector
            // has handled its snapshot.
            collector.emit(snapshot)
        }
    }
}
