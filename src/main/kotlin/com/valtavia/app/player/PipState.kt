package com.valtavia.app.player

/** What the PiP window needs to draw its play/pause and seek buttons. */
data class PipState(val playing: Boolean, val seekable: Boolean)
