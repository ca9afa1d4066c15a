/*
 * Maps a list index to the content type of the live channel at that position.
 */
package com.valtavia.app.ui.horizontal

import com.valtavia.core.catalog.LiveChannel

class HLiveItemContentType(private val contentType: Function1<LiveChannel, Any?>, private val items: List<LiveChannel>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
