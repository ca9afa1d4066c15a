package com.valtavia.app.player

import com.sun.jna.Library

/**
 * JNA binding for SetThreadExecutionState, which keeps Windows from going to sleep or turning
 * off the display. Windows only.
 */
internal interface WindowsPower : Library {
    /**
     * Takes ES_* flag bits and returns the previous state, or zero on failure.
     */
    fun SetThreadExecutionState(flags: Int): Int
}
