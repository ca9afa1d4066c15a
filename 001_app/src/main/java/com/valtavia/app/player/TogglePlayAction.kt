package com.valtavia.app.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Bundles the state togglePlay needs so it can be passed as a plain () -> Unit.
 */
private class TogglePlayAction(
    private val player: PlayerEngine,
    private val controlsVisible: MutableState<Boolean>,
    private val lastInteraction: MutableLongState,
) : () -> Unit {
    override fun invoke() = togglePlay(player, controlsVisible, lastInteraction)
}
