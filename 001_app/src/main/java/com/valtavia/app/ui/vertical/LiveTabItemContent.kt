package com.valtavia.app.ui.vertical

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import com.valtavia.app.ui.EpgState
import com.valtavia.core.catalog.LiveChannel

class LiveTabItemContent(
    private val items: List<Any?>,
    private val onRequestEpg: (Long) -> Unit,
    private val epg: Map<Long, EpgState>,
    private val previewing: LiveChannel?,
    private val onPlay: (LiveChannel) -> Unit,
    private val selectedId: MutableState<Long?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, it: Int) {
        // Every item must be a LiveChannel, or this cast throws.
        val ch = items.get(it) as LiveChannel
        // Keyed on streamId, so the EPG request runs when the row enters composition and again
        // only if its channel changes.
        LaunchedEffect(ch.streamId) { onRequestEpg(ch.streamId) }
        // Stays null until this channel's EPG is Ready.
        val nowTitle = (epg[ch.streamId] as? EpgState.Ready)?.current()?.title
        val streamId = ch.streamId
        val playing = previewing != null && streamId == previewing.streamId

        ChannelRow(
            ch,
            nowTitle,
            playing,
            {
                // Tapping the channel already in preview starts playback; otherwise it becomes the selection.
                if (previewing != null && streamId == previewing.streamId) {
                    onPlay(ch)
                } else {
                    selectedId.value = streamId
                }
            },
        )
    }
}
