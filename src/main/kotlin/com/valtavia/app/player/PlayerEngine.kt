package com.valtavia.app.player

import okhttp3.HttpUrl

// Engine-agnostic playback interface.

interface PlayerEngine {
    val isPlaying: Boolean
    val status: PlaybackStatus

    /** Length of the current item, in milliseconds. */
    val durationMs: Long

    /** Height of the playing video. */
    val videoHeight: Int

    /** Increments when the available tracks change. */
    val tracksVersion: Int

    /** Where playback is, in milliseconds. */
    val positionMs: Long

    /** Buffered-ahead position in milliseconds. */
    val bufferedMs: Long

    var listener: Listener?

    interface Listener {
        // Default empty bodies let a listener override only the events it cares about.
        fun onPlayingChanged(playing: Boolean) {}
        fun onEnded() {}
        fun onError(error: PlaybackError) {}
    }

    fun load(url: HttpUrl, startAtMs: Long? = null)
    fun play()
    fun pause()

    /** Move to [positionMs]. */
    fun seekTo(positionMs: Long)

    fun retry()
    fun stop()
    fun release()

    /** Preferred audio/subtitle languages and whether subtitles start enabled. */
    fun setTrackPreferences(audioLanguage: String?, subtitleLanguage: String?, subtitlesEnabled: Boolean)

    /** Output volume (0f..1f), or null when the engine doesn't support it. */
    val volume: Float? get() = null

    /**
     * The default ignores the value, in line with volume being null.
     */
    fun setVolume(value: Float) = Unit

    /**
     * trackSummary reads a selected Quality entry with a null id as automatic selection.
     */
    fun trackOptions(kind: TrackKind): List<TrackOption>
    fun selectTrack(kind: TrackKind, option: TrackOption)
}
