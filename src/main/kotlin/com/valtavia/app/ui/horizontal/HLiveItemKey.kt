/*
 * Maps a list index to the key function's result for the channel there.
 */
package com.valtavia.app.ui.horizontal

import com.valtavia.core.catalog.LiveChannel

class HLiveItemKey(private val key: Function1<LiveChannel, Any>, private val items: List<LiveChannel>) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
