/*
 * Reruns the view model's license check on each emitted list, whose contents are ignored.
 */
package com.valtavia.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class LicenseChecksCollector(private val viewModel: AppViewModel) :
    FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        viewModel.checkLicense()
    }
}
