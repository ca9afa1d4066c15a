/*
 * Wraps a settings-snapshot flow as a partner-code list flow; each collect re-collects the source
 * through LicensesListCollector.
 */
package com.valtavia.app.ui

import com.valtavia.app.data.AppSettingsSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LicensesListFlow(
    private val source: Flow<AppSettingsSnapshot>
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect(LicensesListCollector(collector))
    }
}
