package com.valtavia.app.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The seam between the full player and the Picture-in-Picture window. The player
 * screen writes into it its playback state and the callback a PiP button invokes.
 */
class PipControls {
    /** What the PiP window draws. */
    var state by mutableStateOf<PipState?>(null)

    /** Runs a PiP transport button against the player. */
    var onCommand: ((PipCommand) -> Unit)? = null
}
