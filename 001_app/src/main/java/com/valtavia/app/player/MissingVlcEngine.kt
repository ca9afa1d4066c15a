package com.valtavia.app.player

import okhttp3.HttpUrl

/**
 * Every call is safe and has no effect, except load and retry, which report MissingComponent; all
 * state reads stay idle and zero.
 */
private class MissingVlcEngine : PlayerEngine {
    override var listener: PlayerEngine.Listener? = null
    override val isPlaying = false
    override val status = PlaybackStatus.Idle
    override val positionMs = 0L
    override val durationMs = 0L
    override val bufferedMs = 0L
    override val tracksVersion = 0
    override val videoHeight = 0

    /**
     * If no listener is set yet, this error is dropped; set the listener before loading.
     */
    override fun load(url: HttpUrl, startAtMs: Long?) {
        listener?.onError(PlaybackError(PlayerFailure.MissingComponent))
    }

    override fun play() = Unit

    override fun pause() = Unit

    override fun seekTo(positionMs: Long) = Unit

    override fun retry() {
        listener?.onError(PlaybackError(PlayerFailure.MissingComponent))
    }

    override fun stop() = Unit

    override fun release() = Unit

    override fun trackOptions(kind: TrackKind): List<TrackOption> = emptyList()

    override fun selectTrack(kind: TrackKind, option: TrackOption) = Unit

    override fun setTrackPreferences(audioLanguage: String?, subtitleLanguage: String?, subtitlesEnabled: Boolean) = Unit
}
