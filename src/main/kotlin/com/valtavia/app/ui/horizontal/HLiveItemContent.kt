/*
 * Renders one live-channel row of a lazy list from an index into items, pairing that channel with
 * the guide, preview and favourite state held by the class. Each row requests its guide data,
 * shows the current programme title once that guide is Ready, and sends a selection either to
 * playback or to an update of selectedId. The row whose channel equals the first entry of channels
 * also carries the firstChannel focus requester.
 */
package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.valtavia.app.data.Favorite
import com.valtavia.app.data.FavoriteKind
import com.valtavia.app.ui.EpgState
import com.valtavia.core.catalog.LiveChannel

class HLiveItemContent(
    private val items: List<LiveChannel>,
    private val onRequestEpg: (Long) -> Unit,
    private val epg: Map<Long, EpgState>,
    private val previewing: LiveChannel?,
    private val favorites: Map<String, Favorite>,
    private val onPlay: (LiveChannel) -> Unit,
    private val selectedId: MutableState<Long>,
    private val onToggleFavorite: (LiveChannel) -> Unit,
    private val channels: List<LiveChannel>,
    private val firstChannel: FocusRequester
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val ch = items[index]
        // Keyed on the stream id, so the request runs when the row first composes or its channel
        // changes, not on every recomposition.
        LaunchedEffect(ch.streamId) { onRequestEpg(ch.streamId) }
        // Null unless this channel's guide state is Ready and has a current programme.
        val title = (epg[ch.streamId] as? EpgState.Ready)?.current()?.title
        val isPreviewing = previewing != null && ch.streamId == previewing.streamId
        val isFavorite = favorites.containsKey(
            Favorite.keyOf(FavoriteKind.Channel, ch.streamId)
        )
        ChannelRow(
            channel = ch,
            nowTitle = title,
            previewing = isPreviewing,
            isFavorite = isFavorite,
            onSelect = {
                // Selecting the channel already in preview starts playback; otherwise it becomes the preview.
                if (previewing != null && ch.streamId == previewing.streamId) onPlay(ch)
                else selectedId.value = ch.streamId
            },
            onToggleFavorite = { onToggleFavorite(ch) },
            modifier = if (ch == channels.first()) Modifier.focusRequester(firstChannel) else Modifier
        )
    }
}
