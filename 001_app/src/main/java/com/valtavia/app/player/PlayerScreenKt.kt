package com.valtavia.app.player

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.valtavia.app.data.WatchProgress
import com.valtavia.app.data.WatchProgressStore
import com.valtavia.core.catalog.Episode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl

/* ── Tela principal ──────────────────────────────────────────────────────── */

/**
 * Tela de reprodução em tela cheia, com controles sobrepostos, painéis laterais
 * e PiP. Recebe a [Playable] explicitamente.
 */
@Suppress("LongMethod", "LongParameterList")
@Composable
fun PlayerScreen(
    player: PlayerEngine,
    repo: Catalog,
    prefs: PrefsStore,
    progressStore: WatchProgressStore,
    playable: Playable,
    onExit: () -> Unit,
    onPlay: (Playable) -> Unit = {},
    /** Cache em disco opcional; quando ligado, faz parte da cadeia de reconexão. */
    cache: PlaybackCache? = null,
    pip: PipControls? = null,
) {
    // Autocorreção da conexão: religa no endereço atual, retomando da posição.
    val reconnector = remember {
        // Created once for the screen's lifetime; it reads the backup address and token on demand
        // through the references to repo.
        Reconnector(
            player = player,
            backupUrl = repo::backupUrl,
            token = repo::token,
            cache = cache,
        )
    }

    // Not keyed on the item, so the chosen scale carries over when switching episodes.
    var scale by remember { mutableStateOf(VideoScale.FIT) }
    // Playable vigente — sempre o último recebido da navegação.
    val currentPlayable by rememberUpdatedState(playable)
    val currentPrefs by rememberAppPrefs(prefs)
    val currentKey = currentPlayable.key
    // Computed on each composition; seekBy uses it to ignore seeks on live streams.
    val live = isLive(currentPlayable)

    val info by player.info.collectAsStateWithLifecycle()
    val playing by player.playing.collectAsStateWithLifecycle()
    val loading by player.loading.collectAsState()

    // Start with the engine's current values so the first frame does not show zero before the
    // first tick.
    var positionMs by remember { mutableLongStateOf(player.positionMs) }
    var bufferedMs by remember { mutableLongStateOf(player.bufferedMs) }
    var controlsVisible by remember { mutableStateOf(true) }
    // Momento do último toque — base do auto-esconder dos controles.
    var lastInteraction by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var panel by remember { mutableStateOf<PlayerPanel?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Índice na cadeia de conexões da variante atual (principal + backups) — cresce
    // quando o endpoint degrada e a reconexão entra em backup.
    var urlIndex by remember(currentKey) { mutableIntStateOf(0) }
    // Fatos do item que o player carrega AGORA — alimentam o histórico de vistos.
    var loadedFor by remember { mutableStateOf<Playable?>(null) }
    var resumedFromMs by remember { mutableStateOf<Long?>(null) }
    // Próximo episódio em contagem regressiva (só episódio de série).
    var nextCountdown by remember { mutableStateOf<Int?>(null) }

    // Endereços do item atual, na ordem em que são tentados.
    val currentUrls by produceState<List<HttpUrl>>(emptyList(), currentKey, urlIndex) {
        // Starts as an empty list and is recomputed off the main thread whenever the item or
        // urlIndex changes. Until it finishes, reconnect() gets a null address from getOrNull.
        value = withContext(Dispatchers.IO) {
            reconnector.urlsFor(currentPlayable)
        }
    }

    fun bump() {
        lastInteraction = System.currentTimeMillis()
    }

    fun showControls() {
        controlsVisible = true
        bump()
    }

    // Grava a posição no histórico; ao terminar, grava a duração inteira.
    fun saveProgress(finished: Boolean = false) {
        val (kind, id) = currentPlayable.watchKey ?: return
        // Nothing is recorded for items without a watchKey or with no known duration yet.
        val duration = player.durationMs.takeIf { it > 0L } ?: return
        // A finished item is recorded at the full duration, e.g. 3_600_000 of 3_600_000.
        val position = if (finished) duration else player.positionMs
        val p = currentPlayable
        // Episodes are recorded under the series name; films and channels under their own title.
        val name = (p as? Playable.SeriesEpisode)?.series?.name ?: p.title
        val seriesId = (p as? Playable.SeriesEpisode)?.series?.seriesId
        val season = (p as? Playable.SeriesEpisode)?.episode?.season
        val number = (p as? Playable.SeriesEpisode)?.episode?.number
        val posterUrl = when (p) {
            is Playable.Film -> p.movie.posterUrl
            is Playable.SeriesEpisode -> p.episode.imageUrl ?: p.series.coverUrl
            is Playable.Live -> null
        }
        progressStore.record(
            WatchProgress(
                kind, id, name, seriesId, season, number, posterUrl, position,
                duration, finished, 0L,
            ),
        )
    }

    // Salto relativo, limitado à duração conhecida; sem efeito ao vivo.
    fun seekBy(deltaMs: Long) {
        if (live) return
        // With an unknown duration (0 or less), the upper limit is Long.MAX_VALUE and only the
        // floor of 0 applies. Example: at 5_000 with delta -10_000 the target is 0; with duration
        // 60_000, at 55_000 with +10_000 it is 60_000.
        val target = (player.positionMs + deltaMs)
            .coerceIn(0L, player.durationMs.takeIf { it > 0L } ?: Long.MAX_VALUE)
        player.seekTo(target)
        // Updates the displayed position immediately instead of waiting for the next periodic
        // tick.
        positionMs = target
        showControls()
    }

    fun togglePlay() {
        // Decides from the engine's own state, not from the collected `playing`, which may lag
        // behind.
        if (player.isPlaying) player.pause() else player.play()
        showControls()
    }

    // Troca para outro episódio da mesma série.
    fun playEpisode(episode: Episode) {
        val p = currentPlayable as? Playable.SeriesEpisode ?: return
        // Saves the current episode before switching so its position is not lost.
        saveProgress()
        panel = null
        // Keeps the series and swaps only the episode.
        onPlay(p.copy(episode = episode))
    }

    // Religa no endereço atual; ao vivo não há posição para retomar.
    fun reconnect(): Boolean = reconnector.reconnect(
        currentUrls.getOrNull(urlIndex),
        if (isLive(currentPlayable)) null else player.positionMs.takeIf { it > 0L },
    )

    // Comandos dos botões do PiP, sempre sobre o estado atual da tela.
    val onPipCommand by rememberUpdatedState<(PipCommand) -> Unit> { command ->
        when (command) {
            PipCommand.TogglePlay -> togglePlay()
            PipCommand.Back10 -> seekBy(-10_000L)
            PipCommand.Forward10 -> seekBy(10_000L)
        }
    }

    // Próximo episódio da temporada, quando houver.
    val nextEpisode = remember(currentKey) { nextEpisodeAfter(currentPlayable) }
    if (pip != null) {
        // Solta os comandos do PiP ao sair da tela.
        DisposableEffect(pip) {
            // Registers a forwarding lambda only once; onPipCommand, held as updated state, always
            // calls the current closures.
            pip.setOnCommand { onPipCommand(it) }
            // Replaces the handler with a no-op so PiP buttons do nothing after the screen leaves.
            onDispose { pip.setOnCommand { } }
        }
    }
    // The listener is registered once per player/reconnector; it reads currentPlayable and
    // currentPrefs through updated state, so it follows later navigation without being recreated.
    DisposableEffect(player, reconnector) {
        player.listener = object : PlayerEngine.Listener {
            override fun onEnded() {
                saveProgress(finished = true)
                // The countdown only starts for a series episode with autoplay turned on; other
                // items just finish and show the controls.
                if (currentPlayable is Playable.SeriesEpisode && currentPrefs.autoplayNext) {
                    nextCountdown = AutoplayCountdownSeconds
                }
                showControls()
            }

            // Retry on the current address first; only when that fails move to the next one, and
            // show the error only after the last address in the chain. With an empty list,
            // lastIndex is -1, so the error is shown at once.
            override fun onError(message: String) {
                if (reconnect()) return
                if (urlIndex < currentUrls.lastIndex) {
                    // Changing urlIndex restarts produceState, which recomputes the addresses for
                    // the next step of the chain.
                    urlIndex += 1
                } else {
                    errorMessage = message
                }
            }
        }
        // Ganchos de teste: forçar o fim do stream e descrever o estado do player.
        PlayerTestHooks.endStream = { player.listener?.onEnded() }
        PlayerTestHooks.describe = {
            "${player.status} tocando=${player.isPlaying} pos=${player.positionMs} " +
                "reconexoes=${reconnector.count}"
        }
        // Also records the position when leaving the screen, whatever the exit path.
        onDispose {
            saveProgress()
        }
    }

    // Atualiza posição e buffer exibidos e grava o progresso periodicamente.
    LaunchedEffect(player, currentPlayable) {
        // Restarts when the item changes, so the periodic save never writes one item's position
        // under another.
        callbackFlowEvery(ProgressSaveIntervalMs) {
            positionMs = player.positionMs
            bufferedMs = player.bufferedMs
            saveProgress()
        }
    }

    // System back saves the position before leaving.
    BackHandler {
        saveProgress()
        onExit()
    }

    CompositionLocalProvider(LocalContentColor provides TextPrimary) {
        // Layout is forced left-to-right regardless of the device language.
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr,
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .pointerInput(Unit) {
                        // Double tap seeks 10 s, its direction chosen by backwardTap from the tap
                        // position; single tap toggles the controls and only resets the timer when
                        // showing them.
                        detectTapGestures(
                            onDoubleTap = { offset ->
                                if (backwardTap(offset.x, size.width)) seekBy(-10_000L) else seekBy(10_000L)
                            },
                            onTap = {
                                controlsVisible = !controlsVisible
                                if (controlsVisible) bump()
                            },
                        )
                    },
            ) {
                // Vídeo, ampliado conforme a escala escolhida.
                PlayerVideoSurface(
                    player,
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Zoom is applied at draw time; the surface keeps full-screen layout
                            // size and the overflow is clipped by nothing here.
                            scaleX = scale.zoom
                            scaleY = scale.zoom
                        },
                )

                VideoControlsOverlay(
                    PlayerControlsOverlayData(
                        info = info,
                        playing = playing,
                        loading = loading,
                        positionMs = positionMs,
                        bufferedMs = bufferedMs,
                        controlsVisible = controlsVisible,
                        live = live,
                        panelOpen = panel != null,
                    ),
                    PlayerControlsOverlayActions(
                        onPlayPause = { togglePlay() },
                        onBack10 = { seekBy(-10_000L) },
                        onForward10 = { seekBy(10_000L) },
                        onExit = {
                            saveProgress()
                            onExit()
                        },
                        onSeek = {
                            player.seekTo(it)
                            positionMs = it
                            bump()
                        },
                        onShowControls = { showControls() },
                        onPanel = {
                            panel = it
                            bump()
                        },
                    ),
                )

                // Barra superior com gradiente para manter o título legível.
                AnimatedVisibility(controlsVisible, enter = fadeIn(), exit = fadeOut()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(
                                Brush.verticalGradient(listOf(Scrim85, Color.Transparent)),
                            )
                            .padding(
                                PaddingValues(
                                    start = Space3,
                                    end = Space3,
                                    top = Space2,
                                    bottom = Space6,
                                ),
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BackChevron(onExit)
                        Spacer(Modifier.width(Space2))
                        Column(Modifier.weight(1f)) {
                            Text(
                                currentPlayable.title,
                                style = AppType.Body,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            if (live) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    PulsingLiveDot(Modifier.testTag("live_dot"))
                                    // Só "AO VIVO" — o rótulo por extenso vai em `contentDescription`.
                                    Text(
                                        "AO VIVO",
                                        modifier = Modifier.semantics {
                                            contentDescription = "Ao vivo"
                                        },
                                        color = Accent,
                                        style = AppType.Stat.copy(
                                            fontSize = 11.sp,
                                            letterSpacing = 0.1.em,
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }

                // Painéis laterais.
                panel?.let { current ->
                    SidePanel(
                        panel = current,
                        player = player,
                        playable = currentPlayable,
                        progressStore = progressStore,
                        scale = scale,
                        onScale = { scale = it },
                        onEpisode = { playEpisode(it) },
                        onDismiss = { panel = null },
                    )
                }

                // "Próximo episódio" — contagem regressiva ao fim do episódio, no canto inferior.
                ContinueWatching(
                    playNext = { nextEpisode?.let(onPlay) },
                    onWatchInSeries = { onExit() },
                    onCancel = { nextCountdown = null },
                    visible = player.status == PlayerStatus.ENDED && nextEpisode != null,
                    counting = nextCountdown ?: AutoplayCountdownSeconds,
                    nextTitle = nextEpisode?.asEpisodeOf()?.episode?.title
                        ?: nextEpisode?.title.orEmpty(),
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .systemBarsPadding()
                        .padding(Space3)
                        .width(260.dp),
                    animation = false,
                )

                // Indicador de carga no centro do vídeo.
                LoadingIndicator(
                    loading, currentPlayable.title, Modifier.align(Alignment.Center),
                )

                // Only set once every address in the chain has failed.
                StatusMessage(errorMessage, Modifier.align(Alignment.Center))
                Loading(player.status, controlsVisible, Modifier.align(Alignment.Center))

                ResumeCard(
                    player, positionMs, resumedFromMs,
                    Modifier.align(Alignment.Center),
                )
            }
        }
    }
}

/* ── Painel lateral ──────────────────────────────────────────────────────── */

/** Painel lateral sobre o vídeo; um toque fora dele fecha. */
@Composable
private fun SidePanel(
    panel: PlayerPanel,
    player: PlayerEngine,
    playable: Playable,
    progressStore: WatchProgressStore,
    scale: VideoScale,
    onScale: (VideoScale) -> Unit,
    onEpisode: (Episode) -> Unit,
    onDismiss: () -> Unit,
) {
    // The full-screen area catches taps outside the panel content and closes the panel.
    Box(
        Modifier
            .fillMaxSize()
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // Progresso salvo por item, para marcar episódios já vistos.
        val progress by progressStore.progress.collectAsState()
        SidePanelContent(panel, player, playable, progress, scale, onScale, onEpisode)
    }
}
