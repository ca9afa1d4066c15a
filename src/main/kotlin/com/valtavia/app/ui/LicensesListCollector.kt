/*
 * Maps each settings snapshot to its lists' non-null partner codes, keeping list order.
 */
package com.valtavia.app.ui

import com.valtavia.app.data.AppSettingsSnapshot
import kotlinx.coroutines.flow.FlowCollector

class LicensesListCollector<T>(
    private val downstream: FlowCollector<List<String>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any other value type throws ClassCastException.
        val snapshot = value as AppSettingsSnapshot
        downstream.emit(snapshot.lists.mapNotNull { list -> list.partnerCode })
    }
}
