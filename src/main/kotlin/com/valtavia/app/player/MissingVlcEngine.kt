package com.valtavia.app.player

import okhttp3.HttpUrl

/**
 * Fallback engine for when libvlc isn't available. load() and retry() report a
 * MissingComponent error via the listener; the other operations do nothing.
 */
internal class MissingVlcEngine : PlayerEngine {
    override var listener: PlayerEngine.Listener? = null

    /**
     * Nothing is stored, so every load or retry reports the error again and status never leaves
     * Idle. If no listener is set yet, this error is dropped; set the listener before loading.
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
    override fun setTrackPreferences(audioLanguage: String?, subtitleLanguage: String?, subtitlesEnabled: Boolean) =
        Unit
    /**
     * Fixed values: tracksVersion never changes and track lists stay empty. volume keeps the
     * interface default of null.
     */
    override val isPlaying: Boolean = false
    override val status: PlaybackStatus = PlaybackStatus.Idle
    override val durationMs: Long = 0L
    override fun trackOptions(kind: TrackKind): List<TrackOption> = emptyList()
    override fun selectTrack(kind: TrackKind, option: TrackOption) = Unit
    override val tracksVersion: Int = 0
    override val videoHeight: Int = 0
    override val positionMs: Long = 0L
    override val bufferedMs: Long = 0L
}
