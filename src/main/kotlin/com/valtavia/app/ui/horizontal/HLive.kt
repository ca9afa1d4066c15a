/*
 * Builds the live TV screen of the TV layout. HLive holds the chip filter, the search text and the
 * id of the channel in preview as saveable state, and derives the visible channel list from them.
 * It passes that list, the EPG map and the selection state to the list item content. It also looks
 * up the previewed channel's EPG state and gives it to PreviewPanel, which draws the video
 * preview, the programme on now and the upcoming guide. ChannelRow wraps the portrait channel row
 * with a favourite button. A non-empty search overrides the chip filter, and picking a chip clears
 * the search.
 */
package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.CatalogIndex
import com.valtavia.app.data.Favorite
import com.valtavia.app.data.FavoriteKind
import com.valtavia.app.data.LiveFormat
import com.valtavia.app.i18n.tr
import com.valtavia.app.player.LivePreview
import com.valtavia.app.ui.EpgState
import com.valtavia.app.ui.MainTab
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.components.FpSearchField
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.vertical.br
import com.valtavia.app.ui.vertical.hhmm
import com.valtavia.core.catalog.EpgEntry
import com.valtavia.core.catalog.LiveChannel
import com.valtavia.core.xtream.XtreamCredentials

/** Filter keys of the chip row that are not category ids. */
private const val AllChannels = "__todos__"
/**
 * Both keys share one String state with real category ids, so the channel list and the title test
 * them before falling back to the category branch.
 */
private const val FavoriteChannels = "__favoritos__"

/**
 * Live TV for the TV layout: category chips and a search box above, the channel list on the left
 * and, on the right, the live preview of the chosen channel with its programme guide. OK on a
 * channel shows its preview; OK on the channel in preview opens it full screen ([onLaunch]).
 */
@Composable
fun HLive(
    index: CatalogIndex,
    epg: Map<Long, EpgState>,
    favorites: Map<String, Favorite>,
    creds: XtreamCredentials?,
    liveFormat: LiveFormat,
    onOpenHome: () -> Unit,
    onSelectSection: (MainTab) -> Unit,
    onRequestEpg: (Long) -> Unit,
    onToggleFavorite: (LiveChannel) -> Unit,
    onLaunch: (LiveChannel) -> Unit,
) {
    // filter holds AllChannels, FavoriteChannels or a category id. rememberSaveable keeps it and
    // the query across recreation of the screen.
    var filter by rememberSaveable { mutableStateOf(AllChannels) }
    var query by rememberSaveable { mutableStateOf("") }
    // The channel in preview starts as the first one by number.
    val selectedId = rememberSaveable { mutableStateOf(index.channelsByNumber.firstOrNull()?.streamId ?: -1L) }
    // Resolved on every composition from the saved id. When that id matches no channel, as with
    // the -1 start on an empty catalog, previewing is null and the panel shows its prompt instead
    // of a channel.
    val previewing = index.channelsById[selectedId.value]
    // Handed to the list item content and asked for focus once when the screen first appears.
    val firstChannel = remember { FocusRequester() }

    // Recomputed only when the index, filter, query or favourites change. A query that is still
    // non-empty after trimming and normalizing wins over the chip filter. It matches a channel by
    // its name's search key or by an exact number, so "12" finds channel 12 and any name whose key
    // holds "12". A channel with a null number never matches by number.
    val channels = remember(index, filter, query, favorites) {
        val q = CatalogIndex.normalizeForSearch(query.trim())
        when {
            q.isNotEmpty() -> index.channelsByNumber.filter { q in index.searchKey(it.name) || it.number?.toString() == q }
            filter == AllChannels -> index.channelsByNumber
            // Favourites are keyed by kind and stream id, so only channel favourites count here,
            // and the order stays the by-number order.
            filter == FavoriteChannels -> index.channelsByNumber.filter { favorites.containsKey(Favorite.keyOf(FavoriteKind.Channel, it.streamId)) }
            else -> index.channelsByNumber.filter { filter in it.categoryIds }
        }
    }
    // Mirrors the branch order of the channel list, so the heading always names whichever rule
    // chose the rows. A category id missing from liveCategories gives an empty title.
    val listTitle = when {
        query.isNotBlank() -> tr("Busca: {0}", query)
        filter == AllChannels -> tr("Todos os canais")
        filter == FavoriteChannels -> tr("Favoritos")
        else -> index.liveCategories.firstOrNull { it.category.id == filter }?.category?.name.orEmpty()
    }
    // requestFocus throws when nothing carries the requester, for example when the list is empty
    // and only a message is shown. runCatching drops that failure.
    LaunchedEffect(Unit) { runCatching { firstChannel.requestFocus() } }

    FpBackground {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 28.dp, vertical = 18.dp),
        ) {
            // The trailing content is laid out in a row scope, which is why the search field can
            // take weight(1f) and push the pill to the end.
            HSectionTop(section = MainTab.Live, onBack = onOpenHome, onSelectSection = onSelectSection) {
                FpSearchField(
                    query = query,
                    onQueryChange = { query = it },
                    placeholder = tr("Buscar canal"),
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(14.dp))
                // Counts every live item in the catalog, not the filtered rows below.
                HStatsPill(chips = listOf(index.catalog.live.items.size.br() to tr("CANAIS")))
            }
            Spacer(Modifier.height(14.dp))

            // Category chips: all channels, the favourite ones, then each category with its count.
            val chips = listOf(AllChannels to tr("Todos os canais"), FavoriteChannels to tr("Favoritos")) +
                index.liveCategories.map { it.category.id to "${it.category.name}  ${it.count.br()}" }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(4.dp)) {
                // Chips are keyed by their filter id. A chip click also clears the query, because
                // a non-empty query would otherwise hide the chosen filter. No chip shows as
                // selected while a search is active.
                items(chips.size, key = { chips[it].first }) { i ->
                    val (id, label) = chips[i]
                    HFocusable(
                        onClick = { filter = id; query = "" },
                        modifier = Modifier.height(44.dp),
                        shape = RoundedCornerShape(999.dp),
                        selected = filter == id && query.isBlank(),
                        focusedScale = 1.02f,
                    ) {
                        Text(label, Modifier.padding(horizontal = 18.dp), style = MaterialTheme.typography.titleSmall, maxLines = 1)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))

            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                // The list takes 44% of the width and the preview panel takes the remaining 56%.
                Column(Modifier.weight(0.44f).fillMaxHeight()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            listTitle,
                            modifier = Modifier.weight(1f),
                            color = FpColors.textPrimary,
                            style = MaterialTheme.typography.titleLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(tr("Ordenar: número"), color = FpColors.textSecondary, style = MaterialTheme.typography.labelMedium)
                    }
                    Spacer(Modifier.height(8.dp))
                    // The empty message tells a search with no match apart from a filter that has
                    // no channels.
                    if (channels.isEmpty()) {
                        Text(
                            if (query.isNotBlank()) tr("Nenhum canal encontrado.") else tr("Nenhum canal aqui."),
                            color = FpColors.textSecondary,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    } else {
                        LazyColumn(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            contentPadding = PaddingValues(4.dp),
                        ) {
                            // selectedId goes in as the state object, not its value, so the item
                            // content can both read and change which channel is in preview.
                            val content = HLiveItemContent(
                                channels, onRequestEpg, epg, previewing, favorites, onLaunch,
                                selectedId, onToggleFavorite, channels, firstChannel,
                            )
                            // Rows are keyed by stream id. HLiveNullContentType gives every row
                            // the same null content type.
                            items(
                                channels.size,
                                key = HLiveItemKey({ it.streamId }, channels),
                                contentType = HLiveItemContentType(HLiveNullContentType, channels),
                                itemContent = { i -> content(this, i) },
                            )
                        }
                    }
                }
                // With nothing in preview the lookup key is null, so the panel gets a null EPG
                // state and shows the loading text only after a channel is chosen.
                PreviewPanel(previewing, epg[previewing?.streamId], creds, liveFormat, Modifier.weight(0.56f).fillMaxHeight())
            }
        }
    }
}

/** The right side of live TV: the channel's live preview, what is on now and the guide. */
@Composable
private fun PreviewPanel(
    channel: LiveChannel?,
    epg: EpgState?,
    creds: XtreamCredentials?,
    liveFormat: LiveFormat,
    modifier: Modifier,
) {
    // The panel has two stacked parts. The 16:9 preview box weighs 0.55, and the guide list below
    // weighs 0.45.
    Column(modifier) {
        // The preview takes a little over half the height, in 16:9; the guide gets the rest.
        Box(
            Modifier
                .weight(0.55f)
                .aspectRatio(16f / 9f, matchHeightConstraintsFirst = true)
                .background(FpColors.surface, RoundedCornerShape(18.dp)),
        ) {
            // The video is drawn only with both a channel and credentials. Otherwise the rounded
            // surface stays empty under the label.
            if (channel != null && creds != null) {
                LivePreview(channel, creds, Modifier.fillMaxSize(), cornerRadius = 18.dp, liveFormat = liveFormat)
            }
            // The label is drawn after the preview in the Box, so it always sits on top of the
            // video.
            Text(
                tr("● PRÉVIA AO VIVO"),
                Modifier
                    .align(Alignment.TopStart)
                    .padding(12.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(99.dp))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                color = FpColors.live,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.height(12.dp))
        // Without a channel, the prompt is the only thing under the preview box.
        if (channel == null) {
            Text(tr("OK para ver a prévia"), color = FpColors.textSecondary, style = MaterialTheme.typography.bodyLarge)
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                channel.name,
                modifier = Modifier.weight(1f),
                color = FpColors.textPrimary,
                style = MaterialTheme.typography.headlineSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(tr("OK para tela cheia"), color = FpColors.accent, style = MaterialTheme.typography.labelLarge)
        }
        // Epoch seconds, the same unit as the EPG entries' start and end times.
        val now = System.currentTimeMillis() / 1000
        // Only the Ready state carries programme data. Any other state gives null here, and so no
        // "now" line and no entries.
        val ready = epg as? EpgState.Ready
        ready?.current(now)?.let { cur ->
            Text(
                tr("Agora: {0} · até {1}", cur.title, hhmm(cur.endEpochSeconds)),
                color = FpColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(tr("GUIA DE PROGRAMAÇÃO"), color = FpColors.accent, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(8.dp))
        val entries: List<EpgEntry> = ready?.upcoming(now).orEmpty()
        // Loading is checked before emptiness, so a guide still loading never shows the no-guide
        // text. Any state that is neither Loading nor Ready also leaves entries empty and lands in
        // the no-guide branch.
        when {
            epg == null || epg == EpgState.Loading ->
                Text(tr("Carregando programação…"), color = FpColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            entries.isEmpty() ->
                Text(tr("Este canal não tem guia de programação."), color = FpColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            else -> LazyColumn(Modifier.weight(0.45f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Entries are keyed by their start time, so the list relies on no two upcoming
                // entries sharing a start, because lazy list keys must be unique.
                val row = HLivePreviewItem(entries, now)
                items(
                    entries.size,
                    key = PreviewItemKey<EpgEntry>({ it.startEpochSeconds }, entries),
                    contentType = PreviewItemContentType<EpgEntry>(PreviewNullContentType, entries),
                    itemContent = { i -> row(i) },
                )
            }
        }
    }
}

/**
 * A channel of the live list: the channel row (number, logo, name, what is on now) and its
 * favourite toggle beside it. [previewing] marks the channel shown in the preview.
 */
@Composable
internal fun ChannelRow(
    channel: LiveChannel,
    nowTitle: String?,
    previewing: Boolean,
    isFavorite: Boolean,
    onSelect: () -> Unit,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            // Delegates the row itself to the portrait layout's ChannelRow and only prefixes the
            // current title with "Agora:". A null title stays null.
            com.valtavia.app.ui.vertical.ChannelRow(channel, nowTitle?.let { tr("Agora: {0}", it) }, previewing, onSelect)
        }
        Spacer(Modifier.width(8.dp))
        // A 52 dp circular button beside the row. Its icon, tint and description all follow
        // isFavorite.
        HFocusable(onToggleFavorite, Modifier.size(52.dp), CircleShape, containerColor = Color.Transparent) {
            Icon(
                if (isFavorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                contentDescription = if (isFavorite) tr("Remover dos favoritos") else tr("Favoritar canal"),
                tint = if (isFavorite) FpColors.live else FpColors.textSecondary,
            )
        }
    }
}
