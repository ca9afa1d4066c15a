/*
 * Renders the live-TV tab: a 16:9 preview of one channel, a panel with that channel's current
 * program, either a search field or category chips, a lazy list of the filtered channels, and a
 * bottom sheet with the channel's program guide. LiveTab owns the UI state: the category, the
 * search flag, the query, the pinned stream id and whether the sheet is open. It derives the
 * visible list from CatalogIndex and reports user actions through onPlay, onToggleFavorite and
 * onRequestEpg. Choosing a channel takes two taps: the first pins it into the preview and a second
 * tap on the pinned channel plays it. EPG data is requested per stream id as rows and the preview
 * are composed, then read back from the epg map by the same id. The remaining helpers offer row,
 * guide and state-accessor variants over MutableState holders.
 */
package com.valtavia.app.ui.vertical

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.CatalogIndex
import com.valtavia.app.data.Favorite
import com.valtavia.app.data.FavoriteKind
import com.valtavia.app.data.LiveFormat
import com.valtavia.app.i18n.I18n
import com.valtavia.app.i18n.tr
import com.valtavia.app.platform.BackHandler
import com.valtavia.app.ui.EpgState
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.catalog.LiveChannel
import com.valtavia.core.xtream.XtreamCredentials
import java.text.SimpleDateFormat
import java.util.Date
import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.valtavia.app.i18n.trf
import com.valtavia.core.catalog.EpgEntry
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import com.valtavia.app.ui.components.FpSearchField
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import com.valtavia.app.player.LivePreview
import com.valtavia.app.player.LivePreviewIdle

// LiveTab: preview do canal no topo, painel com o programa atual, busca ou
// chips de categoria, e a lista de canais filtrados.

private data class Chip(val id: String, val label: String)

/**
 * Multiplies epoch seconds by 1000 because Date takes milliseconds, then formats hours and minutes
 * in appLocale. For example, 1,700,000,000 s becomes 1,700,000,000,000 ms. A new SimpleDateFormat
 * is built on every call, and it uses the default time zone.
 */
internal fun hhmm(epoch: Long): String =
    SimpleDateFormat("HH:mm", appLocale).format(Date(epoch * 1000))

/**
 * Returns null for any state other than Ready, and also when current() has no entry, so callers
 * can show their own fallback text. Otherwise it fills the translated template with the program
 * title and its end time.
 */
fun nowLine(epg: EpgState?): String? {
    if (epg !is EpgState.Ready) return null
    val p = epg.current() ?: return null
    return tr("Agora: {0} · até {1}", p.title, hhmm(p.endEpochSeconds))
}

/**
 * The opt-in is for ModalBottomSheet, which shows the program guide at the end of this function.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveTab(
    index: CatalogIndex,
    epg: Map<Long, EpgState>,
    favorites: Map<String, Favorite>,
    credentials: XtreamCredentials?,
    liveFormat: LiveFormat,
    onRequestEpg: (Long) -> Unit,
    onToggleFavorite: (LiveChannel) -> Unit,
    onPlay: (LiveChannel) -> Unit,
) {
    // Recalculado só quando o índice ou os favoritos mudam.
    val favoriteChannels = remember(index, favorites) {
        // filter keeps the channelsByNumber order, so the Favorites chip lists channels in the
        // same order as the full list. Membership is tested with the same Channel-kind key that
        // the favorite button below uses.
        index.channelsByNumber.filter {
            Favorite.keyOf(FavoriteKind.Channel, it.streamId) in favorites
        }
    }
    // The Boolean is the remember key rather than the list itself, so the chips are rebuilt only
    // when favorites switch between empty and non-empty.
    val noFavorites = favoriteChannels.isEmpty()
    val chips = remember(index, noFavorites, I18n.language) {
        buildList {
            // The ids "__todos__" and "__favoritos__" are the same strings the channels filter
            // below matches against to pick the full list or the favorites list.
            add(Chip("__todos__", tr("Todos")))
            // The Favorites chip appears only while at least one channel is a favorite.
            if (!noFavorites) add(Chip("__favoritos__", tr("Favoritos")))
            addAll(index.liveCategories.map { Chip(it.category.id, it.category.name) })
        }
    }
    // These four values use rememberSaveable so they survive recreation. guideOpen uses plain
    // remember, so the sheet starts closed after recreation.
    var categoryId by rememberSaveable { mutableStateOf("__todos__") }
    var searching by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // ID do canal fixado no preview; null → primeiro canal da lista.
    var selectedStreamId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Bottom sheet da grade EPG aparece por cima da página (não inline).
    var guideOpen by remember { mutableStateOf(false) }
    // Scroll state of the channel list. It is not saveable.
    val listState = rememberLazyListState()

    // Com busca ativa, filtra por nome ou número; senão, pela categoria.
    val channels = remember(index, categoryId, favoriteChannels, query) {
        // The query is trimmed and then normalized. A blank or whitespace-only query gives an
        // empty q, which falls through to the category branches.
        val q = CatalogIndex.normalizeForSearch(query.trim())
        when {
            // Search ignores the selected category. A channel matches when q is a substring of its
            // name's search key or equals its number exactly. For example, "12" matches channel 12
            // and any name whose key contains "12", but it does not match channel 120 by number.
            q.isNotEmpty() -> index.channelsByNumber.filter {
                q in index.searchKey(it.name) || it.number?.toString() == q
            }
            categoryId == "__todos__" -> index.channelsByNumber
            categoryId == "__favoritos__" -> favoriteChannels
            else -> index.channelsByNumber.filter { categoryId in it.categoryIds }
        }
    }

    // Clearing the query as well as the flag returns the list to the category filter.
    fun closeSearch() { searching = false; query = "" }
    // Com a busca aberta, Voltar fecha a busca.
    BackHandler(enabled = searching) { closeSearch() }

    // Copying the delegated var into a local val lets the null check smart-cast it.
    val selectedId = selectedStreamId
    // The pinned id is looked up in channelsById, not in channels, so a pinned channel stays in
    // the preview even when the current filter hides it. If the id is not in the index, previewing
    // is null and the preview falls back to the first channel.
    val previewing = if (selectedId != null) index.channelsById[selectedId] else null
    // selected is null only when nothing is pinned and the filtered list is empty. In that case
    // the preview surface, the favorite button, the panel and the guide sheet are all skipped.
    val selected = previewing ?: channels.firstOrNull()
    // This is the stream id of whichever channel the preview shows, pinned or fallback. It is the
    // key for the EPG request below.
    val previewChannelId = selected?.streamId
    // Pede o EPG do canal do preview quando ele muda.
    LaunchedEffect(previewChannelId) {
        // The effect restarts only when the previewed stream id changes. A null id requests
        // nothing.
        previewChannelId?.let { onRequestEpg(it) }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Área do preview em 16:9.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
            .background(Brush.verticalGradient(listOf(
                Color(0xFF173E86), Color(0xFF0B1D45), FpColors.background,
            )))) {
            // Clicar no preview: sem canal fixado, fixa o canal mostrado;
            // com canal fixado, toca esse canal.
            if (selected != null) {
                // Tapping the preview pins the fallback channel first. Once a channel is pinned,
                // tapping plays it. This mirrors the two-step tap on the list rows.
                Surface(
                    onClick = {
                        if (previewing != null) {
                            onPlay(selected)
                        } else {
                            selectedStreamId = selected.streamId
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    color = Color.Black,
                ) {
                    // The Surface clicks are handled above, and PreviewSection chooses between
                    // live video and the idle placeholder.
                    PreviewSection(
                        previewing = previewing,
                        credentials = credentials,
                        selected = selected,
                        liveFormat = liveFormat,
                    )
                }
            }
            // The pill sits top-end. statusBarsPadding keeps it below the system status bar.
            LivePill(modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(16.dp))
            // Alterna o favorito do canal mostrado no preview.
            selected?.let { channel ->
                val isFav = Favorite.keyOf(FavoriteKind.Channel, channel.streamId) in favorites
                // This button toggles the favorite for the previewed channel, whether it is pinned
                // or the fallback. Its icon is chosen with the same key test used for
                // favoriteChannels.
                Surface(
                    onClick = { onToggleFavorite(channel) },
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .statusBarsPadding()
                        .padding(16.dp)
                        .size(48.dp),
                    shape = CircleShape,
                    // translucent backdrop for visibility against the video.
                    color = Color(0xCC0A1428),
                ) {
                    // Centers the heart inside the 48dp circle.
                    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                        Icon(
                            if (isFav) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                            contentDescription = tr(if (isFav) "Remover dos favoritos" else "Adicionar aos favoritos"),
                            tint = if (isFav) FpColors.primary else FpColors.textPrimary,
                        )
                    }
                }
            }
        }

        // Painel do canal do preview: logo, nome e programa atual.
        selected?.let { ch ->
            val state = epg[ch.streamId]
            // The panel reads EPG state for the previewed channel only. That state was requested
            // by the LaunchedEffect keyed on previewChannelId.
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // ChannelLogo receives the name together with the icon URL.
                ChannelLogo(ch.name, ch.iconUrl, size = 54.dp)
                Spacer(Modifier.width(14.dp))
                // The weight lets the text column take the space left beside the logo and the
                // guide button.
                Column(modifier = Modifier.weight(1f)) {
                    Text(ch.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleLarge, color = FpColors.textPrimary)
                    // The fallback chain: first the now line; otherwise the loading text while the
                    // state is Loading; otherwise the no-guide text for every other case,
                    // including a null state for a channel not yet requested.
                    Text(nowLine(state) ?: if (state == EpgState.Loading) {
                            tr("Carregando programação…")
                        } else tr("Sem guia de programação"),
                        style = MaterialTheme.typography.bodyMedium, color = FpColors.textSecondary,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Botão discreto pra abrir a grade EPG em sheet.
                // Só aparece se houver dados Ready (tem o que mostrar).
                if (state is EpgState.Ready) {
                    // The guide button is offered only for a Ready state, so the sheet always
                    // opens with data that was Ready at that moment.
                    val guideShape = RoundedCornerShape(8.dp)
                    Surface(
                        onClick = { guideOpen = true },
                        shape = guideShape,
                        color = Color.Transparent,
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(vertical = 4.dp),
                        ) {
                            Icon(
                                Icons.Default.Menu,
                                contentDescription = null,
                                tint = FpColors.primary,
                                modifier = Modifier.size(16.dp),
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(tr("Grade de programação"),
                                color = FpColors.primary,
                                style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
        }
        // The divider separates the preview panel from the search and chip controls.
        HorizontalDivider(color = FpColors.border)
        Spacer(Modifier.height(14.dp))

        // Busca aberta: campo de texto. Fechada: ícone de busca + chips.
        if (searching) {
            // Every keystroke clears the pinned channel, so the preview follows the first match of
            // the new query.
            ChannelSearchBar(
                query = query,
                onQuery = { query = it; selectedStreamId = null },
                onClose = { closeSearch() },
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.width(16.dp))
                // Opening search replaces the chip row with the search bar. The current category
                // is kept and applies again after closeSearch.
                SearchIconButton(onClick = { searching = true })
                // Choosing a chip also clears the pin, so the preview jumps to the first channel
                // of the new category.
                ChipRow(
                    items = chips,
                    label = { it.label },
                    isSelected = { it.id == categoryId },
                    onSelect = { categoryId = it.id; selectedStreamId = null },
                    // weight → os chips ocupam o resto da linha.
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(start = 10.dp, end = 20.dp),
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keying items by streamId keeps each row's identity across filter changes. The
            // per-item LaunchedEffect requests EPG when a row enters composition, which in a
            // LazyColumn happens as rows scroll into view. It runs again whenever a row re-enters
            // composition.
            items(channels, key = { it.streamId }, contentType = { "channel" }) { channel ->
                LaunchedEffect(channel.streamId) { onRequestEpg(channel.streamId) }
                // The highlight compares against previewing, not selected, so the fallback first
                // channel is not highlighted until it is pinned.
                ChannelRow(
                    channel = channel,
                    nowPlaying = nowLine(epg[channel.streamId]),
                    selected = channel.streamId == previewing?.streamId,
                    // Primeiro toque fixa o canal no preview; o segundo toca.
                    onClick = {
                        if (previewing?.streamId == channel.streamId) {
                            // A second tap on the pinned row plays it. A tap on any other row
                            // moves the pin there without playing.
                            onPlay(channel)
                        } else {
                            selectedStreamId = channel.streamId
                        }
                    },
                )
            }
        }
    }

    // Grade EPG do canal do preview, em bottom sheet por cima da página.
    if (guideOpen && selected != null) {
        // The sheet reads the current state of the selected channel on every recomposition. If
        // that state is no longer Ready, the list is empty and only the header remains.
        val ready = epg[selected.streamId] as? EpgState.Ready
        val upcoming = ready?.upcoming() ?: emptyList()
        // Dismissing the sheet, by swipe or by tapping outside, only resets guideOpen. The
        // selection is unchanged.
        ModalBottomSheet(
            onDismissRequest = { guideOpen = false },
            containerColor = FpColors.surface,
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
                Text(selected.name, style = MaterialTheme.typography.titleLarge,
                    color = FpColors.textPrimary)
                Spacer(Modifier.height(4.dp))
                Text(tr("Programação"), style = MaterialTheme.typography.labelMedium,
                    color = FpColors.textSecondary)
                // With no upcoming entries, only the name and the "Programação" label are shown.
                if (upcoming.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxWidth()) {
                        // Only index 0 gets the raised background and the primary text color.
                        itemsIndexed(upcoming) { i, p ->
                            // Primeiro item destacado.
                            val isCurrent = i == 0
                            Row(modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (isCurrent) FpColors.surfaceRaised else Color.Transparent)
                                .padding(vertical = 8.dp, horizontal = 8.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                // The fixed 52dp width keeps the titles aligned in one column
                                // whatever the width of the time text.
                                Text(hhmm(p.startEpochSeconds),
                                    style = MaterialTheme.typography.labelMedium,
                                    color = FpColors.primary,
                                    modifier = Modifier.width(52.dp))
                                Spacer(Modifier.width(10.dp))
                                // Só o título, limitado a duas linhas.
                                Text(p.title,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = if (isCurrent) FpColors.textPrimary
                                            else FpColors.textSecondary)
                            }
                        }
                    }
                }
            }
        }
    }

}

// --- Linha de canal (lista / grade) ---------------------------------------------------
// A single live channel row: the channel number, the logo, the name with an optional
// now-playing line, and the quality badge.
@Composable
internal fun ChannelRow(
    channel: LiveChannel,
    nowPlaying: String?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The selected row gets a filled background and a 2dp bright border. Other rows are
    // transparent with a 1dp border at half alpha.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) Color(0xFF0D2347) else Color.Transparent,
        border = BorderStroke(
            width = if (selected) 2.dp else 1.dp,
            color = if (selected) FpColors.primaryBright else FpColors.border.copy(alpha = 0.5f),
        ),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A channel without a number shows an empty string. The fixed 44dp width keeps logos
            // aligned in either case.
            Text(
                text = channel.number?.toString().orEmpty(),
                style = MaterialTheme.typography.bodyLarge,
                color = FpColors.textSecondary,
                modifier = Modifier.width(44.dp),
            )
            // The 54dp rounded box with a tinted background frames both the logo and the text
            // placeholder.
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(FpColors.primary.copy(alpha = 0.22f)),
                contentAlignment = Alignment.Center,
            ) {
                // A null or blank icon URL shows a "LIVE" text placeholder instead of loading an
                // image.
                if (channel.iconUrl.isNullOrBlank()) {
                    Text("LIVE", color = FpColors.primaryBright, style = MaterialTheme.typography.labelSmall)
                } else {
                    // ContentScale.Fit shows the whole logo inside the box, and the clip rounds
                    // its corners to match the box.
                    AsyncImage(
                        model = channel.iconUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            Spacer(Modifier.size(12.dp))
            // The weight gives the name column all the width not used by the number, the logo and
            // the quality badge.
            Column(Modifier.weight(1f)) {
                Text(channel.name, color = FpColors.textPrimary, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The second line and its spacer are added only when a now-playing string is
                // given.
                if (nowPlaying != null) {
                    Spacer(Modifier.height(3.dp))
                    Text(nowPlaying, color = FpColors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            // The badge text comes from channelQuality applied to the channel name. When that
            // returns null, neither the spacer nor the badge is drawn.
            channelQuality(channel.name)?.let {
                Spacer(Modifier.width(8.dp))
                Text(it, style = MaterialTheme.typography.labelLarge, color = FpColors.primaryBright)
            }
        }
    }
}

// --- Guia de programação (EPG) -------------------------------------------------------
@Composable
private fun GuideList(channelName: String, entries: List<EpgEntry>) {
    // Epoch seconds, compared against the guide entries' start/stop times
    val now = System.currentTimeMillis() / 1000
    // now is read once per composition, so the on-air highlight changes only when this composable
    // recomposes.
    Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 32.dp)) {
        Text(tr("GUIA DE PROGRAMAÇÃO"), color = FpColors.accent, style = MaterialTheme.typography.labelMedium)
        Text(channelName, color = FpColors.textPrimary, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(14.dp))
        // For an empty list, the message is shown and the loop below draws nothing.
        if (entries.isEmpty()) {
            Text(tr("Sem programação disponível."), color = FpColors.textSecondary)
        }
        entries.forEach { e ->
            val onAir = e.isOnAirAt(now)
            // An on-air entry gets the dark blue fill and a bright border. Other entries use the
            // background color and the normal border.
            Surface(
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                shape = RoundedCornerShape(14.dp),
                color = if (onAir) Color(0xFF0D2347) else FpColors.background,
                border = BorderStroke(1.dp, if (onAir) FpColors.primaryBright else FpColors.border),
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text(e.title, color = FpColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(3.dp))
                    // Duration in whole minutes, rounded down, with a minimum of 1. For example, 0
                    // to 5400 s gives 90; a 90 s span gives 1; an end before the start also gives
                    // 1.
                    val durMin = ((e.endEpochSeconds - e.startEpochSeconds) / 60).coerceAtLeast(1)
                    // When hhmm returns a blank string, the time slot falls back to the translated
                    // "Programa". The minutes value is passed as a number.
                    Text(
                        trf("{0} · {time} · {min} min", mapOf("time" to hhmm(e.startEpochSeconds).ifBlank { tr("Programa") }, "min" to durMin)),
                        color = if (onAir) FpColors.primaryBright else FpColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * A 40dp circular search button. A 10dp padding plus a 20dp icon fills the circle exactly.
 */
@Composable
fun SearchIconButton(onClick: () -> Unit) {
  Surface(
    onClick = onClick,
    shape = CircleShape,
    color = FpColors.surface,
    border = BorderStroke(1.dp, FpColors.border),
    modifier = Modifier.size(40.dp)
  ) {
    Icon(
      Icons.Default.Search,
      contentDescription = null,
      tint = FpColors.textPrimary,
      modifier = Modifier.padding(10.dp).size(20.dp)
    )
  }
}

/** Barra de búsqueda de canales. */
@Composable
private fun ChannelSearchBar(
  query: String,
  onQuery: (String) -> Unit,
  onClose: () -> Unit
) {
  // The FocusRequester is remembered so the same instance stays attached to the field across
  // recompositions.
  val focus = remember { FocusRequester() }
  // The controller can be null, which is why it is called with a safe call below.
  val keyboard = LocalSoftwareKeyboardController.current

  Row(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The weight lets the field take the row width left over after the close button.
    FpSearchField(
      query = query,
      onQueryChange = onQuery,
      placeholder = tr("Buscar canal"),
      modifier = Modifier.weight(1f).focusRequester(focus)
    )
    // The close button calls the caller's onClose, which in LiveTab clears both the flag and the
    // query.
    TextButton(onClick = onClose) { Text(tr("Fechar")) }
  }

  // Focus the field and open the keyboard once the bar appears.
  LaunchedEffect(Unit) {
    // Any exception from requestFocus is swallowed, so a failed focus request still lets the
    // keyboard be asked for.
    runCatching { focus.requestFocus() }
    // This runs once per appearance of the bar, because the effect key is Unit.
    keyboard?.show()
  }
}

// Reads the current category id from its state holder.
private fun liveTabCategoryId(categoryIdDelegate: MutableState<String>): String {
  // The property delegate reads the holder's value, the same as calling .value.
  val categoryId by categoryIdDelegate
  return categoryId
}

// Accessors for the state holders remembered by LiveTab.
private fun setCategoryId(categoryId: MutableState<String>, id: String) {
    // This accessor and the ones below wrap a single read or write of a MutableState passed in by
    // the caller.
    categoryId.value = id
}

/**
 * Reads the search flag from its holder.
 */
private fun isSearching(searching: MutableState<Boolean>): Boolean =
    searching.value

private fun setSearching(searching: MutableState<Boolean>, z: Boolean) {
    searching.value = z
}

/**
 * Reads the raw query without trimming.
 */
private fun queryOf(query: MutableState<String>): String =
    query.value

private fun setQuery(query: MutableState<String>, s: String) {
    query.value = s
}

private fun selectedIdOf(selectedId: MutableState<Long?>): Long? =
    selectedId.value

/**
 * Writing null clears the pin, so the preview falls back to the first listed channel.
 */
internal fun setSelectedId(selectedId: MutableState<Long?>, l: Long?) {
    selectedId.value = l
}

/**
 * Reads the guide-visibility flag from its holder.
 */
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
    // Live video starts only when a channel is pinned and credentials exist. The first-channel
    // fallback always shows the idle view, so browsing alone never starts a stream.
    if (previewing != null && credentials != null) {
        // It plays selected, which equals previewing whenever previewing is non-null, because
        // selected is derived from it.
        LivePreview(
            channel = selected,
            credentials = credentials,
            modifier = Modifier.fillMaxSize(),
            cornerRadius = 84.dp,
            liveFormat = liveFormat,
        )
    } else {
        // The 84dp corner radius is the same for the live and idle views.
        LivePreviewIdle(modifier = Modifier.fillMaxSize(), cornerRadius = 84.dp)
    }
}

/**
 * A favorite renders with the live color; otherwise the icon is white.
 */
@Composable
private fun FavoriteIcon(fav: Boolean) {
    Box(contentAlignment = Alignment.Center) {
        Icon(
            imageVector = if (fav) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
            contentDescription = if (fav) tr("Remover dos favoritos") else tr("Favoritar canal"),
            tint = if (fav) FpColors.live else androidx.compose.ui.graphics.Color.White,
        )
    }
}

/**
 * Mirrors LiveTab's onQuery: the new text is stored and the pin is cleared.
 */
private fun onSearchChanged(query: MutableState<String>, selectedId: MutableState<Long?>, it: String) {
    setQuery(query, it)
    setSelectedId(selectedId, null)
}

private fun chipLabel(it: Chip): String =
    it.label

/**
 * True when the chip's id equals the category currently held in the state.
 */
private fun isChipSelected(
    categoryId: MutableState<String>,
    it: Chip,
): Boolean =
    it.id == liveTabCategoryId(categoryId)

/**
 * Mirrors LiveTab's onSelect: the category is set and the pin is cleared.
 */
private fun chipSelected(
    categoryId: MutableState<String>,
    selectedId: MutableState<Long?>,
    it: Chip,
) {
    setCategoryId(categoryId, it.id)
    setSelectedId(selectedId, null)
}

/**
 * The key is the stream id, boxed as Any for the lazy-list key parameter.
 */
private fun channelKey(it: LiveChannel): Any =
    it.streamId

/**
 * Adds the channel rows to a lazy list, each row drawn by ChannelItem with the shared state
 * holders.
 */
private fun LazyListScope.channelItems(
    channels: List<LiveChannel>,
    query: MutableState<String>,
    onRequestEpg: (Long) -> Unit,
    epg: Map<Long, EpgState>,
    previewing: LiveChannel?,
    onPlay: (LiveChannel) -> Unit,
    selectedId: MutableState<Long?>,
) {
    // The empty-result row appears only when the query is non-blank. An empty category shows no
    // rows at all.
    if (channels.isEmpty() && queryOf(query).isNotBlank()) item { EmptyChannels() }

    // Items are addressed by index, and each is keyed by its stream id through channelKey.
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

/**
 * The ColumnScope receiver limits callers to a Column. The body only forwards to GuideList.
 */
@Composable
private fun ColumnScope.GuideSheet(selected: LiveChannel, entries: List<EpgEntry>) {
    GuideList(channelName = selected.name, entries = entries)
}

// One guide row: the program's time span, title, live tag and description.
@Composable
private fun GuideEntry(entry: EpgEntry, onAir: Boolean) {
    // The start and end times are formatted separately and joined with an en dash.
    val start = hhmm(entry.startEpochSeconds)
    val end = hhmm(entry.endEpochSeconds)
    Column(
        Modifier
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "$start – $end",
                color = FpColors.accent,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                entry.title,
                color = FpColors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The "AGORA" tag is appended only for the entry that is on air.
            if (onAir) SmallTag("AGORA")
        }
        // The description, when present, is clipped to three lines under the title row.
        entry.description?.let { desc ->
            Spacer(Modifier.height(4.dp))
            Text(
                desc,
                color = FpColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** One row of [channelItems]: asks for the channel's EPG and shows what is on now. */
@Composable
private fun ChannelItem(
    channel: LiveChannel,
    onRequestEpg: (Long) -> Unit,
    epg: Map<Long, EpgState>,
    previewing: LiveChannel?,
    onPlay: (LiveChannel) -> Unit,
    selectedId: MutableState<Long?>,
) {
    // Requests EPG for the row's channel whenever the row enters composition, keyed by its stream
    // id.
    val ch = channel
    LaunchedEffect(ch.streamId) { onRequestEpg(ch.streamId) }
    // Passes only the raw title of the current program, not the formatted nowLine text, and null
    // for any state other than Ready.
    val nowTitle = (epg[ch.streamId] as? EpgState.Ready)?.current()?.title
    val streamId = ch.streamId
    // The row is highlighted only when it is the pinned preview channel.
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
                // Writing the holder directly pins this channel without playing it.
                selectedId.value = streamId
            }
        },
    )
}

/** The row shown instead of the list when a search matches no channel. */
@Composable
private fun EmptyChannels() {
    // The padding spaces the message away from the controls above it.
    Text(
        tr("Nenhum canal encontrado."),
        color = FpColors.textSecondary,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(vertical = 24.dp),
    )
}
