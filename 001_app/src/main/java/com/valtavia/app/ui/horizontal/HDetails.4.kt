package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.ui.MovieDetailsState
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.catalog.Movie

// ───────────────────────────── Detalle ─────────────────────────────────────

@Composable
fun HMovieDetail(
    movie: Movie, state: MovieDetailsState?, progress: WatchProgress?, categoryName: String?,
    favorite: Boolean, onBack: () -> Unit, onToggleFavorite: () -> Unit, onPlay: () -> Unit,
    onRemoveContinue: () -> Unit = {},
) {
    // Details stay null unless the state is Ready, so the body must cope with loading, failed or
    // absent states.
    val details = (state as? MovieDetailsState.Ready)?.details
    // Remembered so the same requester survives recomposition and the one-time focus request
    // reaches the attached node.
    val mainFocus = remember { FocusRequester() }
    val openTrailer = rememberTrailerOpener()
    FpBackground {
        MovieDetailBody(
            details = details,
            movie = movie,
            onBack = onBack,
            categoryName = categoryName,
            state = state,
            progress = progress,
            onPlay = onPlay,
            mainFocus = mainFocus,
            favorite = favorite,
            onToggleFavorite = onToggleFavorite,
            onRemoveContinue = onRemoveContinue,
            openTrailer = openTrailer
        )
    }
    // Focus the main action once; a failed request is ignored.
    LaunchedEffect(Unit) { runCatching { mainFocus.requestFocus() } }
}

@Composable private fun Info(label: String, value: String) {
    Column(Modifier.padding(bottom = 10.dp)) {
        Text(label.uppercase(), color = FpColors.textSecondary, style = MaterialTheme.typography.labelMedium)
        // Long values are capped at two lines with an ellipsis.
        Text(value, color = FpColors.textPrimary, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

// ────────────────────────── Series / episodios ─────────────────────────────

private fun seasonIndexValue(seasonIndexDelegate: MutableIntState): Int = seasonIndexDelegate.intValue
/**
 * Writes the index as given, with no range check.
 */
private fun setSeasonIndexValue(seasonIndexDelegate: MutableIntState, value: Int) { seasonIndexDelegate.intValue = value }
/**
 * Offscreen compositing draws the layer into its own buffer first, so any alpha or blend mode used
 * inside it acts on this layer's pixels only, not on what lies behind it.
 */
private fun Modifier.detailBackdropGraphicsLayer(): Modifier =
    this.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
