/*
 * Builds the home tab of the vertical layout. At the top are a logo row with search, an account
 * status pill and an optional trial banner. Once the catalog index has loaded, it adds a live TV
 * hero card, four shortcut cards with counts and a scrolling row of continue-watching cards.
 * HomeTab receives all data and callbacks from its caller and keeps only one piece of local state:
 * the item waiting for removal. A long press on a ContinueCard sets that item, which brings up the
 * confirmation dialog. AccountPill and ContinueCard get their text from the plain functions
 * accountLabel and continueLabel, and every visible string goes through tr.
 */
package com.valtavia.app.ui.vertical

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.PlaylistAdd
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.CatalogIndex
import com.valtavia.app.data.WatchKind
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.AccountState
import com.valtavia.app.ui.components.FpArtwork
import com.valtavia.app.ui.components.ValtaViaLogo
import com.valtavia.app.ui.components.RemoveFromContinueDialog
import com.valtavia.app.ui.components.fpCardShape
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.xtream.AccountInfo
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Darkens the artwork from about 5% black at the top, through 35% at 45% of the height, to 88% at
 * the bottom. This keeps the white labels readable where ContinueCard places them, in the
 * bottom-left corner.
 */
val ContinueScrim = Brush.verticalGradient(
    0f to Color.Black.copy(alpha = 0.05f),
    0.45f to Color.Black.copy(alpha = 0.35f),
    1f to Color.Black.copy(alpha = 0.88f),
)

@Composable
fun HomeTab(
    account: AccountState,
    index: CatalogIndex?,
    continueWatching: List<WatchProgress>,
    favoritesCount: Int,
    onSearch: () -> Unit,
    onLive: () -> Unit,
    onMovies: () -> Unit,
    onSeries: () -> Unit,
    onFavorites: () -> Unit,
    listsCount: Int,
    onLists: () -> Unit,
    onResume: (WatchProgress) -> Unit,
    onRemoveContinue: (WatchProgress) -> Unit,
    onSeeAllContinue: () -> Unit,
    trialText: String? = null,
) {
    // Item whose long press asked for removal from "continue watching"; shows the confirmation dialog.
    var removing by remember { mutableStateOf<WatchProgress?>(null) }
    // The dialog is composed only while removing is non-null. It gets onRemoveContinue as one
    // callback and a reset of removing to null as the other, and that reset removes the dialog on
    // the next recomposition.
    removing?.let { item -> RemoveFromContinueDialog(item, false, { onRemoveContinue(item) }, { removing = null }) }

    // statusBarsPadding comes after verticalScroll, so the status bar inset belongs to the
    // scrolled content and scrolls away with it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(vertical = 20.dp),
    ) {
        Row(
            Modifier.padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the logo take all the width left over, which pushes the search
            // button to the far end of the row.
            ValtaViaLogo(Modifier.weight(1f))
            SearchIconButton(onClick = onSearch)
        }

        Spacer(Modifier.height(16.dp))
        AccountPill(account, Modifier.padding(horizontal = 20.dp))
        // The banner depends only on trialText being non-null. An empty string still draws the
        // pill with its dot.
        if (trialText != null) {
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier
                    .padding(horizontal = 20.dp)
                    .background(FpColors.surface, RoundedCornerShape(999.dp))
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(9.dp).background(FpColors.warning, CircleShape))
                Spacer(Modifier.width(10.dp))
                Text(trialText, style = MaterialTheme.typography.bodyLarge, color = FpColors.textPrimary)
            }
        }
        Spacer(Modifier.height(20.dp))

        // While the index is null, only a spinner is shown. The return@Column ends the column's
        // content there, so the shortcuts and the continue row are not composed, but the header,
        // account pill and trial banner above still appear.
        val catalog = index
        if (catalog == null) {
            Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = FpColors.primaryBright)
            }
            return@Column
        }

        // The hero card shows how many live items the catalog holds, so an empty live list reads
        // as a zero count.
        LiveHeroCard(catalog.catalog.live.items.size, onLive, Modifier.padding(horizontal = 20.dp))
        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ShortcutCard(Icons.Outlined.Movie, tr("Filmes"), br(catalog.catalog.movies.items.size), onMovies, Modifier.weight(1f))
            ShortcutCard(Icons.Outlined.Layers, tr("Séries"), br(catalog.catalog.series.items.size), onSeries, Modifier.weight(1f))
        }
        Spacer(Modifier.height(14.dp))
        Row(
            Modifier.padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ShortcutCard(Icons.Outlined.FavoriteBorder, tr("Favoritos"), br(favoritesCount), onFavorites, Modifier.weight(1f))
            // A count of exactly 1 uses the singular text. Every other value, 0 included, uses the
            // plural template with the raw number, which is not passed through br like the other
            // counts.
            ShortcutCard(Icons.AutoMirrored.Outlined.PlaylistAdd, tr("Listas"), if (listsCount == 1) tr("1 salva") else tr("{0} salvas", listsCount), onLists, Modifier.weight(1f))
        }

        // The whole section, header and spacing included, is left out when there is nothing to
        // resume.
        if (continueWatching.isNotEmpty()) {
            Spacer(Modifier.height(28.dp))
            SectionHeader(tr("Continuar assistindo"), Modifier.padding(horizontal = 20.dp), tr("Ver tudo"), onSeeAllContinue)
            Spacer(Modifier.height(14.dp))
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Keying by it.key lets each card keep its identity when items are removed or
                // reordered. Keys must be unique within the list, because Compose lazy lists
                // reject duplicate keys.
                items(continueWatching, key = { it.key }) { item ->
                    ContinueCard(item, onLongClick = { removing = item }) { onResume(item) }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

@Composable
fun AccountPill(account: AccountState, modifier: Modifier = Modifier) {
    // The when covers all three account states, so adding a new state to AccountState forces this
    // mapping to be updated.
    val (dotColor, textValue) = when (account) {
        AccountState.Checking -> FpColors.textSecondary to tr("Conferindo a lista…")
        is AccountState.Failed -> FpColors.live to tr("Lista com problema")
        is AccountState.Ready -> FpColors.success to accountLabel(account.account)
    }
    Row(
        modifier
            .background(FpColors.surface, RoundedCornerShape(999.dp))
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(9.dp).background(dotColor, CircleShape))
        Spacer(Modifier.width(10.dp))
        Text(textValue, style = MaterialTheme.typography.bodyLarge, color = FpColors.textPrimary)
    }
}

/**
 * Starts with the trial or active label and adds " · vence dd/MM" only when an expiry exists. The
 * seconds are multiplied by 1000 to get the milliseconds Date expects. For example, 86400 becomes
 * 86,400,000 ms, which formats as 02/01 in UTC. SimpleDateFormat uses the device's default time
 * zone, and the year is not shown.
 */
fun accountLabel(account: AccountInfo): String = buildString {
    append(if (account.isTrial) tr("Teste") else tr("Lista ativa"))
    account.expiresAtEpochSeconds?.let {
        append(tr(" · vence "))
        append(SimpleDateFormat("dd/MM", appLocale).format(Date(it * 1000)))
    }
}

/**
 * The Surface is transparent so the gradient drawn by the inner Column shows through. The shadow
 * and border use the same fpCardShape as the Surface, so the glow follows the card's corners.
 */
@Composable
private fun LiveHeroCard(channels: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().shadow(28.dp, fpCardShape, ambientColor = FpColors.primary, spotColor = FpColors.primary),
        shape = fpCardShape,
        color = Color.Transparent,
        border = BorderStroke(2.dp, FpColors.primaryBright),
    ) {
        // The gradient is a background of the Column, and the Surface's shape clips it to the card
        // outline.
        Column(
            Modifier
                .background(Brush.linearGradient(listOf(Color(0xFF1F7BFF), Color(0xFF1846C9), Color(0xFF13308F))))
                .padding(22.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LivePill()
                Spacer(Modifier.weight(1f))
                Text(tr("{0} canais", br(channels)), style = MaterialTheme.typography.bodyLarge, color = Color.White)
            }
            // The fixed 48 dp gap is what gives the hero card its height above the title and
            // subtitle.
            Spacer(Modifier.height(48.dp))
            Text(tr("TV ao vivo"), style = MaterialTheme.typography.displayMedium, color = Color.White)
            Spacer(Modifier.height(4.dp))
            Text(tr("Canais, jogos de hoje e guia"), style = MaterialTheme.typography.bodyLarge, color = Color.White.copy(alpha = 0.9f))
        }
    }
}

/**
 * The title is given weight so the value text is pushed to the right and lined up along the
 * bottom. Both texts are limited to one line.
 */
@Composable
private fun ShortcutCard(icon: ImageVector, title: String, value: String, onClick: () -> Unit, modifier: Modifier) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = fpCardShape,
        color = FpColors.surfaceRaised,
        border = BorderStroke(1.dp, FpColors.border),
    ) {
        Column(Modifier.padding(18.dp)) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(30.dp), tint = FpColors.primaryBright)
            Spacer(Modifier.height(18.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, color = FpColors.textPrimary, maxLines = 1)
                Text(value, style = MaterialTheme.typography.bodyMedium, color = FpColors.textSecondary, maxLines = 1)
            }
        }
    }
}

/**
 * The card has a fixed size of 250 by 128 dp. The clip comes before combinedClickable so the press
 * ripple stays inside the card shape. The Surface has no onClick, which leaves both tap and long
 * press to combinedClickable.
 */
@Composable
internal fun ContinueCard(progress: WatchProgress, onLongClick: () -> Unit, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .width(250.dp)
            .height(128.dp)
            .clip(fpCardShape)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick),
        shape = fpCardShape,
        color = Color.Transparent,
        border = BorderStroke(1.dp, FpColors.border),
    ) {
        // Because the trailing content uses align(Alignment.BottomStart), it runs in a BoxScope
        // and stacks on the artwork: first the scrim, then the text column on top.
        FpArtwork(progress.imageUrl, progress.title, RectangleShape, Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize().background(ContinueScrim))
            Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
                Text(continueLabel(progress), style = MaterialTheme.typography.labelMedium, color = Color.White.copy(alpha = 0.85f))
                Spacer(Modifier.height(4.dp))
                Text(progress.title, style = MaterialTheme.typography.titleMedium, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(10.dp))
                // The progress bar spans the full width of the text column, which is inset 16 dp
                // from the card edges.
                ThinProgress(progress.fraction, Modifier.fillMaxWidth(), 4.dp)
            }
        }
    }
}

/**
 * The branches are checked in order. Movies always give "FILME". For any other kind, a season and
 * episode together give, for example, "SÉRIE · T2 E5" for season 2 episode 5. An episode alone
 * gives "SÉRIE · E5", and a season without an episode falls through to plain "SÉRIE".
 */
fun continueLabel(progress: WatchProgress): String = when {
    progress.kind == WatchKind.Movie -> tr("FILME")
    progress.season != null && progress.episode != null -> tr("SÉRIE · T{0} E{1}", progress.season, progress.episode)
    progress.episode != null -> tr("SÉRIE · E{0}", progress.episode)
    else -> tr("SÉRIE")
}
