/*
 * Forwards each settings snapshot downstream as its active list's id, or null when no list is
 * active.
 */
package com.valtavia.app.ui

import com.valtavia.app.data.AppSettingsSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveListIdCollector(private val downstream: FlowCollector<String?>) : FlowCollector<AppSettingsSnapshot> {
    override suspend fun emit(value: AppSettingsSnapshot) {
        downstream.emit(value.activeList?.id)
    }
}
