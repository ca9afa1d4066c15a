package com.valtavia.app.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

@Suppress("LongParameterList")
class PlayerScreenSeekAction(
    private val live: Boolean,
    private val player: PlayerEngine,
    private val positionMs: MutableLongState,
    private val controlsVisible: MutableState<Boolean>,
    private val lastInteraction: MutableLongState,
) : (Long) -> Unit {
    /**
     * deltaMs goes to seekBy unchanged, together with the live flag and the shown position.
     */
    override fun invoke(deltaMs: Long) {
        seekBy(live, player, positionMs, controlsVisible, lastInteraction, deltaMs)
    }
}
