package com.valtavia.app.player

/** Hooks that let tests end the stream and inspect the player. */
object PlayerTestHooks {
    /**
     * PlaybackDisposable resets both hooks to null when playback is disposed.
     */
    var endStream: (() -> Unit)? = null
    var describe: (() -> String?)? = null
}
