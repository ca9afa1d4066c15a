package com.valtavia.app.player

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Pointer

/**
 * Hand-written JNA binding for the slice of libvlc we use.
 */
internal interface LibVlc : Library {

    /**
     * Null entries are allowed in argv.
     */
    fun libvlc_new(argc: Int, argv: Array<String?>): Pointer
    fun libvlc_release(instance: Pointer)
    fun libvlc_media_new_location(instance: Pointer, mrl: String): Pointer
    fun libvlc_media_add_option(media: Pointer, option: String)
    fun libvlc_media_release(media: Pointer)
    fun libvlc_media_player_new(instance: Pointer): Pointer
    fun libvlc_media_player_release(player: Pointer)
    fun libvlc_media_player_set_media(player: Pointer, media: Pointer)
    /**
     * Returns 0 on success and -1 on error.
     */
    fun libvlc_media_player_play(player: Pointer): Int
    /**
     * Non-zero pauses and 0 resumes.
     */
    fun libvlc_media_player_set_pause(player: Pointer, pause: Int)
    fun libvlc_media_player_stop(player: Pointer)
    fun libvlc_media_player_is_playing(player: Pointer): Int
    fun libvlc_media_player_get_state(player: Pointer): Int
    /**
     * Times are in milliseconds; -1 means none is known.
     */
    fun libvlc_media_player_get_time(player: Pointer): Long
    fun libvlc_media_player_set_time(player: Pointer, timeMs: Long)
    fun libvlc_media_player_get_length(player: Pointer): Long
    /**
     * JNA callback objects must stay strongly reachable while registered, or native code may call
     * into collected memory.
     */
    fun libvlc_video_set_callbacks(
        player: Pointer,
        lock: LockCallback,
        unlock: Callback,
        display: DisplayCallback,
        opaque: Pointer?,
    )
    fun libvlc_video_set_format_callbacks(
        player: Pointer,
        setup: FormatCallback,
        cleanup: CleanupCallback,
    )
    fun libvlc_audio_get_track_count(player: Pointer): Int
    /**
     * The list must be passed to libvlc_track_description_list_release; readTracks does this.
     */
    fun libvlc_audio_get_track_description(player: Pointer): Pointer?
    fun libvlc_audio_get_track(player: Pointer): Int
    fun libvlc_audio_set_track(player: Pointer, id: Int): Int
    fun libvlc_video_get_spu_count(player: Pointer): Int
    fun libvlc_video_get_spu_description(player: Pointer): Pointer?
    fun libvlc_video_get_spu(player: Pointer): Int
    /**
     * Id -1 turns subtitles off; returns 0 on success.
     */
    fun libvlc_video_set_spu(player: Pointer, id: Int): Int
    fun libvlc_track_description_list_release(list: Pointer?)

    fun interface LockCallback : Callback {
        fun invoke(opaque: Pointer?, planes: Pointer): Pointer?
    }

    fun interface DisplayCallback : Callback {
        fun invoke(opaque: Pointer?, picture: Pointer?)
    }

    /**
     * The returned count is how many picture buffers are set up; 0 makes VLC give up on video
     * output.
     */
    fun interface FormatCallback : Callback {
        /** Fills the renderer's chroma/width/height/pitches/lines for the next [LockCallback]. */
        fun invoke(
            opaque: Pointer?,
            chroma: Pointer,
            width: Pointer,
            height: Pointer,
            pitches: Pointer,
            lines: Pointer,
        ): Int
    }

    fun interface CleanupCallback : Callback {
        fun invoke(opaque: Pointer?)
    }

    companion object {
        /**
         * Values follow libvlc_state_t numbering, so they compare directly with get_state.
         */
        const val STATE_OPENING = 1
        const val STATE_BUFFERING = 2
        const val STATE_PLAYING = 3
        const val STATE_PAUSED = 4
        const val STATE_ENDED = 6
        const val STATE_ERROR = 7
    }
}
