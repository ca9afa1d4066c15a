package com.valtavia.app.player

/** What the player surface has to say about being unable to play something. */
data class PlaybackError(val failure: PlayerFailure, val code: String? = null)
