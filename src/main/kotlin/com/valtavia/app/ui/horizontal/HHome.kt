/*
 * Builds the horizontal home screen from caller-supplied state and callbacks, and keeps only the
 * pending continue-watching removal as local state. HHome lays out a header row, two rows of cards
 * and an optional continue row, giving each card a callback. It places the removal dialog outside
 * the scrolling column. HomeCard draws each grid card through HFocusable. titles formats a title
 * count for the movie and series cards. ContinueCard wraps the vertical continue card so that both
 * a held OK key and a long click report a removal request, and says which one it was.
 */
package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.automirrored.outlined.PlaylistAdd
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.CatalogIndex
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.AccountState
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.components.RemoveFromContinueDialog
import com.valtavia.app.ui.components.ValtaViaLogo
import com.valtavia.app.ui.components.holdOk
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.vertical.AccountPill
import com.valtavia.app.ui.vertical.LivePill
import com.valtavia.app.ui.vertical.SectionHeader
import com.valtavia.app.ui.vertical.accountLabel
import com.valtavia.app.ui.vertical.br

/**
 * The TV home: account and trial pills on top, a card for each place of the app (live TV, movies,
 * series, search, favourites, lists, account, player settings, exit) and the "Continuar
 * assistindo" row, where holding OK (or a long click) asks to remove a title.
 */
@Composable
fun HHome(
    account: AccountState,
    index: CatalogIndex?,
    continueItems: List<WatchProgress>,
    favoritesCount: Int,
    onOpenSearch: () -> Unit,
    onOpenLive: () -> Unit,
    onOpenMovies: () -> Unit,
    onOpenSeries: () -> Unit,
    onOpenFavorites: () -> Unit,
    listsCount: Int,
    onOpenLists: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenPlayerSettings: () -> Unit,
    onExitBegin: () -> Unit,
    onResume: (WatchProgress) -> Unit,
    onResumeBrowse: () -> Unit,
    onRemove: (WatchProgress) -> Unit,
    removeHint: String,
    trialLabel: String?,
) {
    // The title whose removal was asked for, and whether it came from holding the OK key (the
    // dialog then ignores the OK still held down).
    val removing = remember { mutableStateOf<WatchProgress?>(null) }
    val removingByKey = remember { mutableStateOf(false) }
    // Focus starts on the live TV card, which is attached through this requester further down.
    val liveFocus = remember { FocusRequester() }
    // Keyed on Unit, so this runs once when the screen enters composition. runCatching swallows
    // the exception that requestFocus throws if the requester is not yet attached to a node, which
    // leaves focus unset.
    LaunchedEffect(Unit) { runCatching { liveFocus.requestFocus() } }

    FpBackground {
        // safeDrawingPadding keeps the content out of system bars and cutouts. The whole column
        // scrolls vertically, so the continue row can be reached below the two fixed-height card
        // rows.
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 36.dp, vertical = 20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The weight lets the logo take all the free width, which pushes the optional
                // trial pill and the account pill to the right edge.
                ValtaViaLogo(Modifier.weight(1f))
                if (trialLabel != null) {
                    Row(
                        Modifier.background(FpColors.surface, RoundedCornerShape(999.dp)).padding(horizontal = 16.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Small warning-coloured dot shown before the trial text.
                        Box(Modifier.size(9.dp).background(FpColors.warning, CircleShape))
                        Spacer(Modifier.width(10.dp))
                        Text(trialLabel, style = MaterialTheme.typography.bodyLarge, color = FpColors.textPrimary)
                    }
                }
                AccountPill(account)
            }
            Spacer(Modifier.height(22.dp))

            // Counts wait for the catalog; the cards work before it arrives.
            val live = index?.catalog?.live
            // Widths split 2:1:1, so the live card gets half the row and movies and series get a
            // quarter each.
            Row(Modifier.fillMaxWidth().height(160.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // HFocusable gets the click handler, a modifier, a shape and a focused scale. The
                // live card uses a smaller scale (1.03) than the smaller cards (1.05 in HomeCard),
                // presumably because the same scale grows a wider card by more pixels.
                HFocusable(
                    onOpenLive,
                    Modifier.weight(2f).fillMaxSize().focusRequester(liveFocus),
                    RoundedCornerShape(22.dp),
                    focusedScale = 1.03f,
                ) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .background(Brush.linearGradient(listOf(Color(0xFF1F7BFF), Color(0xFF1846C9), Color(0xFF13308F))))
                            .padding(22.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            LivePill()
                            Spacer(Modifier.weight(1f))
                            // live is non-null only when index and its catalog are, so index can
                            // be used here without a null check.
                            if (live != null) {
                                Text(
                                    tr("{0} canais", live.items.size.br()) + "  ·  " + tr("{0} categorias", index.liveCategories.size.br()),
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = Color.White,
                                )
                            }
                        }
                        // The weighted spacer pushes the title and subtitle to the bottom of the
                        // card, under the pill row.
                        Spacer(Modifier.weight(1f))
                        Text(tr("TV ao vivo"), style = MaterialTheme.typography.displayMedium, color = Color.White)
                        Text(
                            tr("Canais, jogos de hoje e programação em tempo real."),
                            style = MaterialTheme.typography.bodyLarge,
                            color = Color.White.copy(alpha = 0.9f),
                        )
                    }
                }
                // With no index yet, the value is null and HomeCard shows the title alone.
                HomeCard(Icons.Outlined.Movie, tr("Filmes"), index?.let { titles(it.catalog.movies.items.size) }, onOpenMovies, Modifier.weight(1f))
                HomeCard(Icons.Outlined.Layers, tr("Séries"), index?.let { titles(it.catalog.series.items.size) }, onOpenSeries, Modifier.weight(1f))
            }
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth().height(96.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                HomeCard(Icons.Outlined.Search, tr("Buscar"), null, onOpenSearch, Modifier.weight(1f))
                // Only exactly 1 takes the singular text. Zero and every other count use the
                // plural form.
                HomeCard(
                    Icons.Outlined.FavoriteBorder, tr("Favoritos"),
                    if (favoritesCount == 1) tr("1 item") else tr("{0} itens", favoritesCount.br()),
                    onOpenFavorites, Modifier.weight(1f),
                )
                HomeCard(
                    Icons.AutoMirrored.Outlined.PlaylistAdd, tr("Listas"),
                    if (listsCount == 1) tr("1 salva") else tr("{0} salvas", listsCount),
                    onOpenLists, Modifier.weight(1f),
                )
                // The when is exhaustive over the three AccountState cases, so a new state will
                // not compile here until it gets a label.
                HomeCard(
                    Icons.Outlined.AccountCircle, tr("Conta"),
                    when (account) {
                        AccountState.Checking -> tr("Conferindo a lista…")
                        is AccountState.Failed -> tr("Lista com problema")
                        is AccountState.Ready -> accountLabel(account.account)
                    },
                    onOpenAccount, Modifier.weight(1f),
                )
                HomeCard(Icons.Outlined.Tune, tr("Player e reprodução"), null, onOpenPlayerSettings, Modifier.weight(1f))
                HomeCard(Icons.AutoMirrored.Outlined.ExitToApp, tr("Sair"), null, onExitBegin, Modifier.weight(1f))
            }

            // The header, hint and row are all left out when there is nothing to continue, so the
            // screen ends after the card grid.
            if (continueItems.isNotEmpty()) {
                Spacer(Modifier.height(26.dp))
                // "Ver tudo" opens the full continue list through onResumeBrowse.
                SectionHeader(tr("Continuar assistindo"), Modifier.fillMaxWidth(), tr("Ver tudo"), onResumeBrowse)
                Text(removeHint, color = FpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(12.dp))
                // The list is widened to List<Any?> before being handed to the key, content-type
                // and item helpers. The key lambda casts each element back to WatchProgress.
                val items: List<Any?> = continueItems
                LazyRow(
                    contentPadding = PaddingValues(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Keyed by the progress key, so a removed title takes its own card along.
                    items(
                        items.size,
                        key = HHomeItemKey({ (it as WatchProgress).key }, items),
                        contentType = HHomeItemContentType(HHomeNullContentType, items),
                        itemContent = { i -> HHomeContinueItem(items, onResume, removingByKey, removing)(this, i) },
                    )
                }
            }
        }
    }
    // This sits after FpBackground, so the dialog is outside the scrolling column. It shows
    // whenever removing holds a title. It receives removingByKey, calls onRemove with that title
    // on confirm, and clears removing on dismiss.
    removing.value?.let { item ->
        RemoveFromContinueDialog(item, removingByKey.value, { onRemove(item) }, { removing.value = null })
    }
}

/**
 * Picks the singular text for exactly 1. Any other count, for example 0 or 250, goes into the "{0}
 * títulos" pattern after n.br().
 */
private fun titles(n: Int): String = if (n == 1) tr("1 título") else tr("{0} títulos", n.br())

/** A card of the home grid: icon, title and, when known, a short value under it. */
@Composable
private fun HomeCard(icon: ImageVector, title: String, value: String?, onClick: () -> Unit, modifier: Modifier) {
    // fillMaxSize makes the card fill the weighted slot and the row's fixed height, 160 dp in the
    // first row and 96 dp in the second.
    HFocusable(onClick, modifier.fillMaxSize(), RoundedCornerShape(18.dp), containerColor = FpColors.surfaceRaised, focusedScale = 1.05f) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = FpColors.primaryBright)
            // The spacer takes the leftover height, so the icon stays at the top and the title and
            // value sit at the bottom.
            Spacer(Modifier.weight(1f))
            Text(title, style = MaterialTheme.typography.titleMedium, color = FpColors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null value, as for search, player settings and exit or for uncounted catalog
            // cards, leaves only the title.
            if (value != null) {
                Text(value, style = MaterialTheme.typography.bodySmall, color = FpColors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * The continue card of the home row: a click resumes; holding OK on the remote, or a long click,
 * asks to remove it, and [onRemove] tells which (true for the key).
 */
@Composable
internal fun ContinueCard(progress: WatchProgress, onRemove: (byKeyHold: Boolean) -> Unit, onClick: () -> Unit) {
    // holdOk handles the remote's OK key, where a short press resumes and a hold reports a key
    // removal. The inner card's long click covers touch and mouse, so both routes reach the same
    // onRemove with different flags.
    Box(Modifier.holdOk(onClick = onClick, onHold = { onRemove(true) })) {
        // The fully qualified name picks the vertical card, because this internal function has the
        // same name in this package.
        com.valtavia.app.ui.vertical.ContinueCard(progress, onLongClick = { onRemove(false) }, onClick = onClick)
    }
}
