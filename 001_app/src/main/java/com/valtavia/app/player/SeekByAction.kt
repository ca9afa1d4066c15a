package com.valtavia.app.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Seek handler taking a millisecond offset; every captured value, including live, is passed
 * unchanged to seekBy.
 */
private class SeekByAction(
    private val live: Boolean,
    private val player: PlayerEngine,
    private val positionMs: MutableLongState,
    private val controlsVisible: MutableState<Boolean>,
    private val lastInteraction: MutableLongState,
) : (Long) -> Unit {
    override fun invoke(deltaMs: Long) = seekBy(live, player, positionMs, controlsVisible, lastInteraction, deltaMs)
}
