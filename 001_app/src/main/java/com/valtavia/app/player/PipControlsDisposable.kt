package com.valtavia.app.player

import androidx.compose.runtime.DisposableEffectResult

private class PipControlsDisposable(private val pip: PipControls) : DisposableEffectResult {
    /**
     * Clears both callbacks so the PiP controls stop referencing this screen.
     */
    override fun dispose() {
        pip.onCommand = null
        pip.state = null
    }
}
