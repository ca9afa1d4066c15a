package com.valtavia.app.player

import okhttp3.HttpUrl

// Engine-agnostic playback interface.

internal interface PlayerEngine {
    /**
     * Every callback defaults to a no-op, so listeners override only what they need.
     */
    interface Listener {
        fun onPlayingChanged(playing: Boolean) = Unit
        fun onEnded() = Unit
        fun onError(error: PlaybackError) = Unit
    }

    var listener: Listener?

    // [startAtMs] is an optional position to start playback from.
    fun load(url: HttpUrl, startAtMs: Long? = null)

    fun play()
    fun pause()

    fun seekTo(positionMs: Long)

    fun retry()

    fun stop()

    fun setTrackPreferences(audioLanguage: String, subtitleLanguage: String, subtitlesEnabled: Boolean)

    fun release()

    /** Output volume, or null when the engine doesn't support it. */
    fun getVolume(): Float? = null

    /**
     * The default ignores the value, in line with getVolume returning null.
     */
    fun setVolume(value: Float) = Unit

    val isPlaying: Boolean
    val status: PlaybackStatus
    val durationMs: Long
    val tracksVersion: Int
    val videoHeight: Int

    // Current playback position and buffered position, in ms.
    val positionMs: Long
    val bufferedMs: Long

    fun trackOptions(kind: TrackKind): List<TrackOption>

    fun selectTrack(kind: TrackKind, option: TrackOption)
}
