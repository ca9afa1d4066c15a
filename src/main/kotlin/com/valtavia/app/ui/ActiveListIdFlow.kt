/*
 * Derives a flow of active list ids from a flow of settings snapshots.
 */
package com.valtavia.app.ui

import com.valtavia.app.data.AppSettingsSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveListIdFlow(private val upstream: Flow<AppSettingsSnapshot>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collection re-collects upstream, and repeated ids are passed on unfiltered.
        upstream.collect(ActiveListIdCollector(collector))
    }
}
