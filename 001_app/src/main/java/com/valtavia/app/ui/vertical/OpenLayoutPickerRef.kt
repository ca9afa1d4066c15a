package com.valtavia.app.ui.vertical

import com.valtavia.app.ui.AppViewModel

/**
 * Wraps openLayoutPicker on the held viewModel as a no-argument callback.
 */
private class OpenLayoutPickerRef(private val viewModel: AppViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.openLayoutPicker()
}
