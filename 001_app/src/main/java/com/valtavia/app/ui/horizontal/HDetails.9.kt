package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.OndemandVideo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.i18n.tr
import com.valtavia.app.player.formatTime
import com.valtavia.app.ui.MovieDetailsState
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.vertical.ThinProgress
import com.valtavia.app.ui.vertical.displayTitle
import com.valtavia.app.ui.vertical.formatDuration
import com.valtavia.core.catalog.Movie
import com.valtavia.core.catalog.MovieDetails

// Scrollable movie detail content drawn over the backdrop.
@Composable
private fun movieDetailContent(
    details: MovieDetails?,
    movie: Movie,
    onBack: () -> Unit,
    categoryName: String,
    state: MovieDetailsState?,
    progress: WatchProgress?,
    onPlay: () -> Unit,
    mainFocus: FocusRequester,
    favorite: Boolean,
    onToggleFavorite: () -> Unit,
    onRemoveContinue: () -> Unit,
    openTrailer: (String) -> Unit,
    backgroundScope: BoxScope,
) {
    // Uses the first backdrop, or the poster when details are absent or have no backdrops.
    DetailBackdrop(imageUrl = details?.backdropUrls?.firstOrNull() ?: movie.posterUrl, seed = movie.name)
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 36.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HBackButton(onBack)
            Spacer(Modifier.width(16.dp))
            // Breadcrumb, e.g. "Filmes  ›  <category>  ›  <title>", kept to one ellipsized line.
            Text(listOfNotNull(tr("Filmes"), categoryName, displayTitle(movie.name)).joinToString("  ›  "),
                color = FpColors.textSecondary, style = MaterialTheme.typography.bodyLarge, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(28.dp))
        Column(modifier = Modifier.widthIn(max = 620.dp), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // With no year the label is just the translated "FILME".
            Text(listOfNotNull(tr("FILME"), movie.year?.toString()).joinToString(" · "),
                style = MaterialTheme.typography.labelMedium, color = FpColors.accent)
            Spacer(Modifier.height(6.dp))
            Text(displayTitle(movie.name), maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.displayLarge, color = FpColors.textPrimary)
            Spacer(Modifier.height(10.dp))
            // Details override the movie's own fields. Genre falls back to the category name, and
            // an unknown duration is left out.
            Meta(rating = details?.rating ?: movie.rating,
                parts = listOfNotNull(details?.genre ?: categoryName, details?.durationSeconds?.formatDuration()))
            Spacer(Modifier.height(12.dp))
            // A null state is shown like Loading. Ready with no plot shows nothing.
            when (state) {
                null, MovieDetailsState.Loading -> CircularProgressIndicator(modifier = Modifier.size(22.dp),
                    color = FpColors.primaryBright, strokeWidth = 2.dp)
                is MovieDetailsState.Failed -> Text(tr("Não foi possível carregar a sinopse."), color = FpColors.textSecondary)
                is MovieDetailsState.Ready -> details?.plot?.let {
                    Text(it, maxLines = 4, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyLarge, color = FpColors.textPrimary.copy(alpha = 0.85f))
                }
            }
            Spacer(Modifier.height(20.dp))
            // Unbounded wrap lets the button row grow past the 620.dp cap of the parent column
            // instead of squeezing the buttons.
            Row(modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true),
                horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Computed once so the play label and the remove button agree. The `!!` below
                // holds because `resumable` is only true when `progress` is non-null.
                val resumable = progress?.resumable == true
                DetailButton(
                    text = if (resumable) tr("Continuar de {0}", formatTime(progress!!.positionMs)) else tr("Assistir"),
                    icon = Icons.Filled.PlayArrow, primary = true, onClick = onPlay,
                    modifier = Modifier.focusRequester(mainFocus),
                )
                DetailButton(text = if (favorite) tr("Favoritado") else tr("Favoritar"),
                    icon = if (favorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    primary = false, onClick = onToggleFavorite,
                    iconTint = if (favorite) FpColors.live else Color.White)
                // The trailer button appears only when details carry a YouTube id.
                details?.trailerYoutubeId?.let { youtubeId ->
                    DetailButton(text = tr("Trailer"), icon = Icons.Outlined.OndemandVideo, primary = false,
                        onClick = { openTrailer(youtubeId) })
                }
                // Removing the entry clears `resumable`, so this button leaves the composition.
                // Focus is moved back to the play button. `runCatching` covers `requestFocus`
                // throwing when `mainFocus` is not attached.
                if (resumable) RemoveContinueButton(onRemove = { onRemoveContinue(); runCatching { mainFocus.requestFocus() } })
            }
            // This re-check smart-casts `progress` to non-null for `fraction`; the local
            // `resumable` would not.
            if (progress?.resumable == true) {
                Spacer(Modifier.height(12.dp))
                ThinProgress(progress.fraction, Modifier.width(320.dp))
            }
            Spacer(Modifier.height(20.dp))
            details?.cast?.let { Info(tr("Elenco"), it) }
            details?.director?.let { Info(tr("Direção"), it) }
        }
    }
}
