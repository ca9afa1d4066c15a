package com.valtavia.app.player

/** A transport command issued from the PiP window's own buttons. */
enum class PipCommand { TogglePlay, Back10, Forward10 }
