/*
 * Declares the libvlc entry points that Kotlin calls through JNA: create an instance, build media
 * from a location, attach it to a media player, then control and query playback, tracks and
 * volume. Native objects are opaque Pointer handles, and each one from libvlc_new,
 * libvlc_media_new_location or libvlc_media_player_new has a matching release function. Decoded
 * video reaches Kotlin through the fun interfaces below, which JNA passes to libvlc as native
 * function pointers.
 */
package com.valtavia.app.player

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Pointer

// JNA bindings to libvlc. Only the functions the player uses are declared.
internal interface LibVlc : Library {
    // --- instance ---
    fun libvlc_new(argc: Int, argv: Array<String>?): Pointer?
    fun libvlc_release(instance: Pointer?)

    // --- media ---
    fun libvlc_media_new_location(instance: Pointer?, mrl: String?): Pointer?
    fun libvlc_media_add_option(media: Pointer?, option: String?)
    fun libvlc_media_release(media: Pointer?)

    // --- player lifecycle ---
    fun libvlc_media_player_new(instance: Pointer?): Pointer?
    fun libvlc_media_player_release(player: Pointer?)
    fun libvlc_media_player_set_media(player: Pointer?, media: Pointer?)
    fun libvlc_media_player_play(player: Pointer?): Int
    fun libvlc_media_player_set_pause(player: Pointer?, pause: Int)
    fun libvlc_media_player_stop(player: Pointer?)

    // --- state query ---
    fun libvlc_media_player_is_playing(player: Pointer?): Int
    /**
     * Returns a libvlc_state_t number, read against the STATE_ constants in the companion object.
     */
    fun libvlc_media_player_get_state(player: Pointer?): Int
    fun libvlc_media_player_get_time(player: Pointer?): Long
    fun libvlc_media_player_set_time(player: Pointer?, timeMs: Long)
    fun libvlc_media_player_get_length(player: Pointer?): Long

    // --- video callbacks ---
    fun libvlc_video_set_callbacks(
        player: Pointer?,
        lock: LockCallback?,
        unlock: Callback?,
        display: DisplayCallback?,
        opaque: Pointer?,
    )
    fun libvlc_video_set_format_callbacks(
        player: Pointer?,
        setup: FormatCallback?,
        cleanup: CleanupCallback?,
    )

    // --- audio tracks ---
    fun libvlc_audio_get_track_count(player: Pointer?): Int
    /**
     * Returns a native linked list that must be freed with libvlc_track_description_list_release
     * once it has been read.
     */
    fun libvlc_audio_get_track_description(player: Pointer?): Pointer?
    fun libvlc_audio_get_track(player: Pointer?): Int
    /**
     * Takes a track id from the description list, not a position in that list.
     */
    fun libvlc_audio_set_track(player: Pointer?, id: Int): Int

    // --- audio volume ---
    fun libvlc_audio_get_volume(player: Pointer?): Int
    fun libvlc_audio_set_volume(player: Pointer?, volume: Int): Int

    // --- video (spu == embedded subtitle track) ---
    fun libvlc_video_get_spu_count(player: Pointer?): Int
    fun libvlc_video_get_spu_description(player: Pointer?): Pointer?
    fun libvlc_video_get_spu(player: Pointer?): Int
    fun libvlc_video_set_spu(player: Pointer?, id: Int): Int

    // --- cleanup ---
    fun libvlc_track_description_list_release(list: Pointer?)

    // --- callback function types ---
    // `fun interface`, so VideoFrames can hand its callbacks over as lambdas.
    fun interface LockCallback : Callback {
        // Receives the array in which to store one buffer pointer per plane; the returned pointer
        // identifies the picture that libvlc later passes to display.
        fun invoke(opaque: Pointer?, planes: Pointer): Pointer?
    }

    fun interface DisplayCallback : Callback {
        fun invoke(opaque: Pointer?, picture: Pointer?)
    }

    fun interface FormatCallback : Callback {
        /**
         * Width, height, pitches and lines are native out-parameters that the callback may
         * rewrite; the return value is the number of picture buffers, and zero makes setup fail.
         */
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
        // libvlc_state_t values.
        const val STATE_OPENING = 1
        const val STATE_BUFFERING = 2
        const val STATE_PLAYING = 3
        const val STATE_PAUSED = 4
        const val STATE_ENDED = 6
        const val STATE_ERROR = 7
    }
}
