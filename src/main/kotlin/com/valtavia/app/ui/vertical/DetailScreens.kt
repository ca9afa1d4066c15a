package com.valtavia.app.ui.vertical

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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.WatchKind
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.i18n.tr
import com.valtavia.app.platform.LocalPlatformActions
import com.valtavia.app.player.Playable
import com.valtavia.app.player.label
import com.valtavia.app.player.formatTime
import com.valtavia.app.ui.MovieDetailsState
import com.valtavia.app.ui.SeriesDetailsState
import com.valtavia.app.ui.components.FpArtwork
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.components.FpPrimaryButton
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.core.catalog.Episode
import com.valtavia.core.catalog.Movie
import com.valtavia.core.catalog.Series
import com.valtavia.core.catalog.SeriesDetails

/**
 * Both detail screens share this top gap between the hero and the text column.
 */
private val DETAIL_TEXT_TOP = 14.dp

/** Capa cinematográfica com gradiente + botão de voltar/favoritar sobrepostos. */
@Composable
private fun DetailHero(
    imageUrl: String?,
    seed: String,
    favorite: Boolean,
    onBack: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp),
    ) {
        FpArtwork(
            url = imageUrl,
            title = seed,
            shape = RoundedCornerShape(0.dp),
            modifier = Modifier.fillMaxSize(),
        )
        // The scrim ends in the screen background colour, so the artwork blends into the text
        // below it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color(0x55050A14),
                        0.55f to Color(0x99050A14),
                        1f to FpColors.background,
                    ),
                ),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CircleButton(onClick = onBack) {
                PlatformBackIcon(label = "Voltar", tint = Color.White)
            }
            // The weighted spacer pushes the favourite button to the far edge, opposite the back
            // button.
            Spacer(Modifier.weight(1f))
            CircleButton(onClick = onToggleFavorite) {
                Icon(
                    imageVector = if (favorite) Icons.Filled.Favorite
                    else Icons.Outlined.FavoriteBorder,
                    contentDescription = if (favorite) tr("Remover dos favoritos") else tr("Favoritar"),
                    tint = if (favorite) FpColors.live else Color.White,
                )
            }
        }
    }
}

/** The back arrow of the detail hero; [label] is the pt-BR description, translated here. */
@Composable
private fun PlatformBackIcon(label: String, tint: Color) {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr(label), tint = tint)
}

@Composable
private fun CircleButton(
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.size(52.dp),
        shape = CircleShape,
        color = Color(0xCC0A1428),
    ) {
        // The icon is centred inside the 52dp circle.
        Box(contentAlignment = Alignment.Center) { content() }
    }
}

/** Linha de metadados: rating · ano · gênero ... */
@Composable
private fun MetaRow(
    rating: Double?,
    parts: List<String>,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (rating != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "\u2605",
                    style = MaterialTheme.typography.titleMedium,
                    color = FpColors.rating,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = rating(rating),
                    style = MaterialTheme.typography.titleMedium,
                    color = FpColors.rating,
                )
            }
        }
        parts.forEach { part ->
            Text(
                text = part,
                style = MaterialTheme.typography.bodyLarge,
                color = FpColors.textPrimary,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun SeriesDetailScreen(
    series: Series,
    state: SeriesDetailsState?,
    progress: Map<String, WatchProgress>,
    favorite: Boolean,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onToggleFavorite: () -> Unit,
    onPlay: (Playable) -> Unit,
    onRemoveContinue: () -> Unit = {},
) {
    val details = (state as? SeriesDetailsState.Ready)?.details
    // Stores the chosen season index, with -1 meaning no choice yet. -1 is never a valid index, so
    // the screen falls back to the main episode's season. It is keyed by seriesId, so opening
    // another series resets the choice, and it survives configuration changes.
    var requestedSeason by rememberSaveable(series.seriesId) { mutableIntStateOf(-1) }

    // Último episódio com progresso (o mais recente) e o episódio principal a tocar.
    val lastWatched = details?.allEpisodes
        ?.mapNotNull { ep -> progress[WatchProgress.keyOf(WatchKind.Episode, ep.id)]?.let { ep to it } }
        ?.maxByOrNull { it.second.updatedAtMillis }
    // No progress means the series starts at its first episode. If the latest watched episode is
    // finished, the next one plays, or that same episode again when it is the last. Otherwise the
    // latest watched episode resumes. The value is null while details are missing or the series
    // has no episodes.
    val mainEpisode: Episode? = when {
        details == null -> null
        lastWatched == null -> details.allEpisodes.firstOrNull()
        lastWatched.second.finished -> details.episodeAfter(lastWatched.first.id)
            ?: lastWatched.first
        else -> lastWatched.first
    }
    // Temporada ativa: a escolhida pelo usuário, ou a do episódio principal por padrão.
    val activeSeasonIndex = details?.let { d ->
        if (d.seasons.isEmpty()) null
        else requestedSeason.takeIf { it in d.seasons.indices }
            ?: d.seasons.indexOfFirst { it.number == mainEpisode?.season }.coerceAtLeast(0)
    }

    FpBackground {
        // navigationBarsPadding and the bottom padding keep the last item above the navigation
        // bar.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
            contentPadding = PaddingValues(bottom = 32.dp),
        ) {
            item {
                DetailHero(
                    imageUrl = series.backdropUrls.firstOrNull() ?: series.coverUrl,
                    seed = series.name,
                    favorite = favorite,
                    onBack = onBack,
                    onToggleFavorite = onToggleFavorite,
                )
            }
            item {
                Column(Modifier.padding(start = 20.dp, top = DETAIL_TEXT_TOP, end = 20.dp)) {
                    Text(
                        text = listOfNotNull(
                            tr("SÉRIE"),
                            details?.seasons?.size?.let { count ->
                                if (count == 1) tr("1 TEMPORADA") else tr("{0} TEMPORADAS", count)
                            },
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.labelMedium,
                        color = FpColors.accent,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = series.name,
                        style = MaterialTheme.typography.displayMedium,
                        color = FpColors.textPrimary,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(10.dp))
                    MetaRow(
                        rating = series.rating,
                        parts = listOfNotNull(
                            series.year?.toString(),
                            series.genre?.substringBefore(',')?.trim(),
                        ),
                    )
                    Spacer(Modifier.height(20.dp))

                    when {
                        // A null state counts as loading, so the spinner shows before any request
                        // result exists.
                        state == null || state == SeriesDetailsState.Loading -> {
                            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = FpColors.primaryBright)
                            }
                        }
                        state is SeriesDetailsState.Failed -> {
                            Text(
                                text = state.message,
                                style = MaterialTheme.typography.bodyLarge,
                                color = FpColors.textPrimary,
                            )
                            Spacer(Modifier.height(10.dp))
                            FpPrimaryButton(text = tr("Tentar de novo"), onClick = onRetry)
                        }
                        // This branch is reached only in the Ready state. mainEpisode is null only
                        // when the series has no episodes, and that case falls to the message
                        // below.
                        mainEpisode != null && details != null -> {
                            // "Continuar" appears whenever any episode has progress. This also
                            // applies when the last one is finished and mainEpisode has moved on
                            // to the next episode.
                            val playLabel = if (lastWatched == null) tr("Assistir") else tr("Continuar")
                            FpPrimaryButton(
                                text = playLabel + tr(" T{0} E{1}", mainEpisode.season, mainEpisode.number),
                                onClick = {
                                    onPlay(Playable.SeriesEpisode(series, details, mainEpisode))
                                },
                                modifier = Modifier.fillMaxWidth().height(56.dp),
                                icon = Icons.Filled.PlayArrow,
                            )
                        }
                        else -> Text(
                            text = tr("O servidor não enviou episódios para esta série."),
                            color = FpColors.textSecondary,
                        )
                    }

                    // This check depends only on saved progress, not on the details state, so the
                    // link can show while details are loading or have failed.
                    if (progress.values.any {
                            it.kind == WatchKind.Episode &&
                                it.seriesId == series.seriesId &&
                                it.resumable
                        }
                    ) {
                        RemoveContinueLink(onRemoveContinue)
                    }

                    series.plot?.let {
                        Spacer(Modifier.height(18.dp))
                        Text(
                            text = it,
                            style = MaterialTheme.typography.bodyLarge,
                            color = FpColors.textPrimary.copy(alpha = 0.85f),
                        )
                    }
                    Spacer(Modifier.height(20.dp))
                }
            }

            // The season chips and the episode items are added only when details are Ready and at
            // least one season exists.
            if (details != null && activeSeasonIndex != null) {
                item {
                    ChipRow(
                        items = details.seasons.indices.toList(),
                        label = { index -> details.seasons[index].label() },
                        isSelected = { it == activeSeasonIndex },
                        onSelect = { requestedSeason = it },
                    )
                    Spacer(Modifier.height(16.dp))
                }
                episodeRows(
                    series = series,
                    details = details,
                    episodes = details.seasons[activeSeasonIndex].episodes,
                    progress = progress,
                    onPlay = onPlay,
                )
            }
        }
    }
}

/** Episódios da temporada, um item lazy por episódio. */
private fun LazyListScope.episodeRows(
    series: Series,
    details: SeriesDetails,
    episodes: List<Episode>,
    progress: Map<String, WatchProgress>,
    onPlay: (Playable) -> Unit,
) {
    // Keying by episode id keeps each row's identity when the season changes. Ids must be unique
    // within a season, because duplicate keys make LazyColumn throw.
    items(episodes.size, key = { episodes[it].id }) { index ->
        val episode = episodes[index]
        val episodeProgress = progress[WatchProgress.keyOf(WatchKind.Episode, episode.id)]
        Surface(
            onClick = { onPlay(Playable.SeriesEpisode(series, details, episode)) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 8.dp),
            color = Color.Transparent,
        ) {
            EpisodeRowContent(
                episode = episode,
                series = series,
                progress = episodeProgress,
            )
        }
    }
}

@Composable
fun MovieDetailScreen(
    movie: Movie,
    state: MovieDetailsState?,
    progress: WatchProgress?,
    categoryName: String?,
    favorite: Boolean,
    onBack: () -> Unit,
    onToggleFavorite: () -> Unit,
    onPlay: () -> Unit,
    onRemoveContinue: () -> Unit = {},
) {
    val details = (state as? MovieDetailsState.Ready)?.details

    FpBackground {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
            contentPadding = PaddingValues(bottom = 32.dp),
        ) {
            item {
                DetailHero(
                    imageUrl = details?.backdropUrls?.firstOrNull() ?: movie.posterUrl,
                    seed = movie.name,
                    favorite = favorite,
                    onBack = onBack,
                    onToggleFavorite = onToggleFavorite,
                )
            }
            item {
                Column(Modifier.padding(start = 20.dp, top = DETAIL_TEXT_TOP, end = 20.dp)) {
                    Text(
                        text = listOfNotNull(tr("FILME"), movie.year?.toString()).joinToString(" · "),
                        style = MaterialTheme.typography.labelMedium,
                        color = FpColors.accent,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = displayTitle(movie.name),
                        style = MaterialTheme.typography.displayMedium,
                        color = FpColors.textPrimary,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(10.dp))
                    MetaRow(
                        rating = details?.rating ?: movie.rating,
                        parts = listOfNotNull(
                            details?.genre?.substringBefore(',')?.trim() ?: categoryName,
                            details?.durationSeconds?.formatDuration(),
                        ),
                    )
                    Spacer(Modifier.height(20.dp))

                    // Here a progress entry counts only when it is resumable. The check against
                    // true also smart-casts progress to non-null for positionMs.
                    val watchLabel = if (progress?.resumable == true) {
                        tr("Continuar de {0}", formatTime(progress.positionMs))
                    } else tr("Assistir")
                    FpPrimaryButton(
                        text = watchLabel,
                        onClick = onPlay,
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        icon = Icons.Filled.PlayArrow,
                    )
                    // The progress bar and the removal link appear together, and only for
                    // resumable progress.
                    if (progress?.resumable == true) {
                        Spacer(Modifier.height(10.dp))
                        ThinProgress(progress.fraction, Modifier.fillMaxWidth())
                        RemoveContinueLink(onRemoveContinue)
                    }

                    Spacer(Modifier.height(18.dp))
                    // A null state shows the same small spinner as Loading.
                    when (state) {
                        null, MovieDetailsState.Loading -> CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = FpColors.primaryBright,
                            strokeWidth = 2.dp,
                        )
                        is MovieDetailsState.Failed -> Text(
                            text = tr("Não foi possível carregar a sinopse."),
                            color = FpColors.textSecondary,
                        )
                        is MovieDetailsState.Ready -> Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // details is non-null in this branch. The plot, cast and director
                            // lines are each left out when their value is null.
                            details?.plot?.let {
                                Text(
                                    text = it,
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = FpColors.textPrimary.copy(alpha = 0.85f),
                                )
                            }
                            details?.cast?.let { InfoLine(tr("Elenco"), it) }
                            details?.director?.let { InfoLine(tr("Direção"), it) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    Column {
        Text(
            text = label.uppercase(),
            style = MaterialTheme.typography.labelMedium,
            color = FpColors.textSecondary,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            color = FpColors.textPrimary,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Remove o item de Continuar assistindo e avisa o usuário com uma mensagem da plataforma. */
@Composable
private fun RemoveContinueLink(onRemove: () -> Unit) {
    val platform = LocalPlatformActions.current
    // The lambda is rebuilt when onRemove or the platform actions change, so a click never calls
    // an outdated callback. onRemove runs before the confirmation message is shown.
    val remove = remember(onRemove, platform) {
        {
            onRemove()
            platform.showMessage(tr("Removido de Continuar assistindo."))
        }
    }
    TextButton(onClick = remove) {
        Text(tr("Remover de Continuar assistindo"))
    }
}
