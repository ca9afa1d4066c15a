package com.valtavia.app.player

import com.sun.jna.Native
import com.sun.jna.Pointer

/** The track list is a linked list of `(int id, char *name, next)` that must be freed by us. */
internal fun LibVlc.readTracks(list: Pointer?): List<VlcTrack> {
    if (list == null) return emptyList()
    val tracks = mutableListOf<VlcTrack>()
    val ptrSize = Native.POINTER_SIZE.toLong()
    var node: Pointer? = list
    while (node != null) {
        // The int id is padded to pointer alignment, so on 64-bit the name is at offset 8 and next
        // at 16.
        val id = node.getInt(0)
        // `psz_name`; an empty name when it is null.
        val name = node.getPointer(ptrSize)?.getString(0, "UTF-8").orEmpty()
        tracks += VlcTrack(id, name)
        node = node.getPointer(ptrSize * 2) // `p_next`
    }
    // Names were already copied into JVM strings, so freeing the list is allowed here.
    libvlc_track_description_list_release(list)
    return tracks
}

/** One entry of a libVLC track description list: its id and display name. */
internal data class VlcTrack(val id: Int, val name: String)
