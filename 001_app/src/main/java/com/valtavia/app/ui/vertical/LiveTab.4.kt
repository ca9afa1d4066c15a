package com.valtavia.app.ui.vertical

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.LiveFormat
import com.valtavia.app.i18n.tr
import com.valtavia.app.player.LivePreview
import com.valtavia.app.player.LivePreviewIdle
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.catalog.LiveChannel
import com.valtavia.core.xtream.XtreamCredentials

// Accessors for the state holders remembered by LiveTab.
private fun setCategoryId(categoryId: MutableState<String>, id: String) {
    categoryId.value = id
}

private fun isSearching(searching: MutableState<Boolean>): Boolean =
    searching.value

private fun setSearching(searching: MutableState<Boolean>, z: Boolean) {
    searching.value = z
}

private fun queryOf(query: MutableState<String>): String =
    query.value

private fun setQuery(query: MutableState<String>, s: String) {
    query.value = s
}

private fun selectedIdOf(selectedId: MutableState<Long?>): Long? =
    selectedId.value

internal fun setSelectedId(selectedId: MutableState<Long?>, l: Long?) {
    selectedId.value = l
}

private fun isShowGuide(showGuide: MutableState<Boolean>): Boolean =
    showGuide.value

private fun setShowGuide(showGuide: MutableState<Boolean>, z: Boolean) {
    showGuide.value = z
}

// Plays the selected channel once a preview is active and credentials exist; otherwise shows the idle placeholder.
@Composable
private fun PreviewSection(
    previewing: LiveChannel?,
    credentials: XtreamCredentials?,
    selected: LiveChannel,
    liveFormat: LiveFormat,
) {
    // previewing only gates playback; the player always receives selected, so changing selection
    // while previewing switches the stream without a new preview request.
    if (previewing != null && credentials != null) {
        LivePreview(
            channel = selected,
            credentials = credentials,
            modifier = Modifier.fillMaxSize(),
            cornerRadius = 84.dp,
            liveFormat = liveFormat,
        )
    } else {
        LivePreviewIdle(modifier = Modifier.fillMaxSize(), cornerRadius = 84.dp)
    }
}

@Composable
private fun FavoriteIcon(fav: Boolean) {
    Box(contentAlignment = Alignment.Center) {
        // fav drives icon, label and tint together; the label names the action a tap performs, not
        // the current state.
        Icon(
            imageVector = if (fav) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
            contentDescription = if (fav) tr("Remover dos favoritos") else tr("Favoritar canal"),
            tint = if (fav) FpColors.live else androidx.compose.ui.graphics.Color.White,
        )
    }
}

/**
 * A new query also clears the selection, so no channel stays selected from before the filter
 * changed.
 */
private fun onSearchChanged(query: MutableState<String>, selectedId: MutableState<Long?>, it: String) {
    setQuery(query, it)
    setSelectedId(selectedId, null)
}

private fun chipLabel(it: Chip): String =
    it.label

private fun isChipSelected(
    categoryId: MutableState<String>,
    it: Chip,
): Boolean =
    it.id == categoryIdOf(categoryId)

/**
 * Switching category clears the selection for the same reason a new query does.
 */
private fun chipSelected(
    categoryId: MutableState<String>,
    selectedId: MutableState<Long?>,
    it: Chip,
) {
    setCategoryId(categoryId, it.id)
    setSelectedId(selectedId, null)
}

private fun channelKey(it: LiveChannel): Any =
    it.streamId

private fun LazyListScope.channelItems(
    channels: List<LiveChannel>,
    query: MutableState<String>,
    onRequestEpg: (LiveChannel) -> Unit,
    epg: Map<Long, List<EpgEntry>>,
    previewing: LiveChannel?,
    onPlay: (route: String) -> Unit,
    selectedId: MutableState<Long?>,
) {
    // The empty-state row appears only for a non-blank query with no matches; an empty list under
    // a blank query renders no rows at all.
    if (channels.isEmpty() && queryOf(query).isNotBlank()) item { EmptyChannels() }

    // Rows are keyed by streamId, which must be unique within channels, because Compose rejects
    // duplicate keys in one lazy list.
    items(
        channels.size,
        key = { channelKey(channels[it]) }
        ) {
        ChannelItem(
            channel = channels[it],
            onRequestEpg = onRequestEpg,
            epg = epg,
            previewing = previewing,
            onPlay = onPlay,
            selectedId = selectedId,
        )
    }
}

@Composable
private fun ColumnScope.GuideSheet(selected: LiveChannel, entries: List<EpgEntry>) {
    GuideList(channelName = selected.name, entries = entries)
}
