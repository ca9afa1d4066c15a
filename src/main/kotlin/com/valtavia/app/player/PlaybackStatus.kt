package com.valtavia.app.player

/** Coarse state of the player engine. */
enum class PlaybackStatus { Idle, Buffering, Ready, Ended }
