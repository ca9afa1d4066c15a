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

// LiveTab: preview do canal no topo, painel com o programa atual, busca ou
// chips de categoria, e a lista de canais filtrados.

private data class Chip(val id: String, val label: String)

/**
 * Takes epoch seconds; 1_700_000_000 becomes 1_700_000_000_000 ms. Formatted as 24-hour time in
 * the JVM default time zone.
 */
private fun hhmm(epoch: Long): String =
    SimpleDateFormat("HH:mm", appLocale).format(Date(epoch * 1000))

/**
 * Null unless the state is Ready and has a current program, so callers supply their own fallback
 * text.
 */
fun nowLine(epg: EpgState?): String? {
    if (epg !is EpgState.Ready) return null
    val p = epg.current() ?: return null
    return tr("Agora: {0} · até {1}", p.title, hhmm(p.endEpochSeconds))
}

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
        index.channelsByNumber.filter {
            Favorite.keyOf(FavoriteKind.Channel, it.streamId) in favorites
        }
    }
    val noFavorites = favoriteChannels.isEmpty()
    // Keyed on the empty or non-empty flag rather than the favorites list, so the chip list is
    // rebuilt only when the Favorites chip has to appear or disappear. The language key makes the
    // labels translate again.
    val chips = remember(index, noFavorites, I18n.language) {
        buildList {
            // The "__todos__" and "__favoritos__" ids share one namespace with category ids and
            // are compared as plain strings below.
            add(Chip("__todos__", tr("Todos")))
            if (!noFavorites) add(Chip("__favoritos__", tr("Favoritos")))
            addAll(index.liveCategories.map { Chip(it.category.id, it.category.name) })
        }
    }
    // Saved across recreation. A restored id that matches no category, or Favorites after the last
    // favorite is removed, falls to the else branch or to an empty favoriteChannels and shows an
    // empty list.
    var categoryId by rememberSaveable { mutableStateOf("__todos__") }
    var searching by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // ID do canal fixado no preview; null → primeiro canal da lista.
    var selectedStreamId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Bottom sheet da grade EPG aparece por cima da página (não inline).
    var guideOpen by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Com busca ativa, filtra por nome ou número; senão, pela categoria.
    val channels = remember(index, categoryId, favoriteChannels, query) {
        // Search wins over the category. A query of only spaces trims to empty and falls through
        // to the category filter. A number must match exactly, so "1" finds channel 1 but not 10.
        val q = CatalogIndex.normalizeForSearch(query.trim())
        when {
            q.isNotEmpty() -> index.channelsByNumber.filter {
                q in index.searchKey(it.name) || it.number?.toString() == q
            }
            categoryId == "__todos__" -> index.channelsByNumber
            categoryId == "__favoritos__" -> favoriteChannels
            else -> index.channelsByNumber.filter { categoryId in it.categoryIds }
        }
    }

    // Clearing the query as well returns the list to the chip filter.
    fun closeSearch() { searching = false; query = "" }
    // Com a busca aberta, Voltar fecha a busca.
    BackHandler(enabled = searching) { closeSearch() }

    // Copied into a local val so the smart cast to Long holds. A pinned id that is missing from
    // the index gives null here, and the preview falls back to the first channel in the filtered
    // list.
    val selectedId = selectedStreamId
    val previewing = if (selectedId != null) index.channelsById[selectedId] else null
    val selected = previewing ?: channels.firstOrNull()
    val previewChannelId = selected?.streamId
    // Pede o EPG do canal do preview quando ele muda.
    LaunchedEffect(previewChannelId) {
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
                    // playing is null until a channel is pinned, while channel is always the one
                    // on screen.
                    PlayerArea(
                        playing = previewing,
                        credentials = credentials,
                        channel = selected,
                        liveFormat = liveFormat,
                    )
                }
            }
            // Drawn after the preview Surface, so it sits on top of the video.
            LivePill(modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(16.dp))
            // Alterna o favorito do canal mostrado no preview.
            selected?.let { channel ->
                val isFav = Favorite.keyOf(FavoriteKind.Channel, channel.streamId) in favorites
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
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                ChannelLogo(ch.name, ch.iconUrl, size = 54.dp)
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(ch.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleLarge, color = FpColors.textPrimary)
                    // Loading gets its own text. Every other case without a current program,
                    // including Ready with nothing airing, shows the no-guide text.
                    Text(nowLine(state) ?: if (state == EpgState.Loading) {
                            tr("Carregando programação…")
                        } else tr("Sem guia de programação"),
                        style = MaterialTheme.typography.bodyMedium, color = FpColors.textSecondary,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Botão discreto pra abrir a grade EPG em sheet.
                // Só aparece se houver dados Ready (tem o que mostrar).
                if (state is EpgState.Ready) {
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
        HorizontalDivider(color = FpColors.border)
        Spacer(Modifier.height(14.dp))

        // Busca aberta: campo de texto. Fechada: ícone de busca + chips.
        if (searching) {
            ChannelSearchBar(
                query = query,
                onQueryChange = { query = it; selectedStreamId = null },
                onClose = { closeSearch() },
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.width(16.dp))
                SearchIconButton(onClick = { searching = true })
                ChipRow(
                    items = chips,
                    label = { it.label },
                    selected = { it.id == categoryId },
                    onSelect = { categoryId = it.id; selectedStreamId = null },
                    // weight → os chips ocupam o resto da linha.
                    modifier = Modifier.weight(1f),
                    scrollable = true,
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
            // Keys must be unique, so a stream id repeated in channels makes the lazy list throw.
            // The effect runs again whenever a row leaves and re-enters composition, so
            // onRequestEpg sees the same id many times while scrolling.
            items(channels, key = { it.streamId }, contentType = { "channel" }) { channel ->
                LaunchedEffect(channel.streamId) { onRequestEpg(channel.streamId) }
                ChannelRow(
                    channel = channel,
                    subtitle = nowLine(epg[channel.streamId]),
                    query = query,
                    isSelected = channel.streamId == previewing?.streamId,
                    // Primeiro toque fixa o canal no preview; o segundo toca.
                    onClick = {
                        if (previewing?.streamId == channel.streamId) {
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
        // Checked again here because the sheet can stay open while the state changes. A non-Ready
        // state leaves only the name and heading.
        val ready = epg[selected.streamId] as? EpgState.Ready
        val upcoming = ready?.upcoming() ?: emptyList()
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
                if (upcoming.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxWidth()) {
                        itemsIndexed(upcoming) { i, p ->
                            // Primeiro item destacado.
                            val isCurrent = i == 0
                            Row(modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (isCurrent) FpColors.surfaceRaised else Color.Transparent)
                                .padding(vertical = 8.dp, horizontal = 8.dp),
                                verticalAlignment = Alignment.CenterVertically) {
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
