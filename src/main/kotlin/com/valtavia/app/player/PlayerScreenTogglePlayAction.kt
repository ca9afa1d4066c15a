/*
 * Zero-argument callback that hands its player, controls-visibility state and last-interaction
 * time to togglePlay on every call.
 */
package com.valtavia.app.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

@Suppress("LongParameterList")
class PlayerScreenTogglePlayAction(
    private val player: PlayerEngine,
    private val controlsVisible: MutableState<Boolean>,
    private val lastInteraction: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        togglePlay(player, controlsVisible, lastInteraction)
    }
}
