/*
 * Clears the command callback and state on PipControls when the effect leaves composition.
 */
package com.valtavia.app.player

import androidx.compose.runtime.DisposableEffectResult

class PlayerScreenPipDisposable(
    private val pip: PipControls,
) : DisposableEffectResult {
    override fun dispose() {
        pip.onCommand = null
        pip.state = null
    }
}
