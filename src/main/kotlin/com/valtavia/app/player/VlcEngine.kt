package com.valtavia.app.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.valtavia.app.i18n.tr
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import org.jetbrains.skia.Rect

/**
 * Encapsula VLC por JNA (ver [LibVlc]): os quadros de vídeo chegam por callbacks em [VideoFrames].
 */
internal class VlcEngine(
    private val lib: LibVlc,
    private val instance: Pointer,
) : PlayerEngine {

    val frames = VideoFrames()

    // As chamadas que mudam o estado do VLC rodam fora da main thread, numa única thread.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "ValtaVia-VLC").apply { isDaemon = true }
    }

    private val mp: Pointer = requireNotNull(lib.libvlc_media_player_new(instance))
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Volatile private var released = false
    @Volatile private var pendingSeekMs: Long? = null
    @Volatile private var opening = false
    private var reported = false
    private var subtitlesChecked = false
    private var trackSignature = ""

    init {
        lib.libvlc_video_set_format_callbacks(mp, frames.format, frames.cleanup)
        lib.libvlc_video_set_callbacks(mp, frames.lock, null, frames.display, null)
        // Polls on the main dispatcher every 200 ms, until release cancels the scope.
        scope.launch { while (isActive) { poll(); delay(200) } }
    }

    override var listener: PlayerEngine.Listener? = null

    override var isPlaying by mutableStateOf(false)
        private set
    override var status by mutableStateOf(PlaybackStatus.Idle)
        private set
    override var durationMs by mutableLongStateOf(0L)
        private set
    override var tracksVersion by mutableIntStateOf(0)
        private set
    override var videoHeight by mutableIntStateOf(0)
        private set
    override val positionMs: Long
        get() = if (released) 0L else pendingSeekMs ?: lib.libvlc_media_player_get_time(mp).coerceAtLeast(0L)
    override val bufferedMs: Long get() = positionMs

    override var volume: Float? by mutableStateOf<Float?>(1f)
        private set

    /**
     * Lê o estado do VLC cinco vezes por segundo e atualiza o estado do motor.
     */
    private fun poll() {
        if (released) return

        val n = lib.libvlc_media_player_get_state(mp)
        val playing = lib.libvlc_media_player_is_playing(mp) != 0
        if (playing != isPlaying) {
            isPlaying = playing
            listener?.onPlayingChanged(playing)
        }

        val len = lib.libvlc_media_player_get_length(mp)
        durationMs = if (len > 0) len else 0L

        // Aplica o seek guardado assim que a mídia termina de abrir.
        if (opening && len > 0 && (n == LibVlc.STATE_PLAYING || n == LibVlc.STATE_PAUSED)) {
            opening = false
            pendingSeekMs?.let { seek ->
                pendingSeekMs = null
                // Runs on the worker, queued after the play call issued by load.
                worker.execute { if (!released) lib.libvlc_media_player_set_time(mp, seek) }
            }
        }

        // State 3 reports Buffering until a frame has arrived or the clock has moved past zero.
        val firstFrame = frames.counter.get() > 0 || lib.libvlc_media_player_get_time(mp) > 0
        status = when (n) {
            0, LibVlc.STATE_ERROR -> PlaybackStatus.Idle
            LibVlc.STATE_PLAYING -> if (firstFrame) PlaybackStatus.Ready else PlaybackStatus.Buffering
            LibVlc.STATE_PAUSED -> PlaybackStatus.Ready
            LibVlc.STATE_ENDED -> PlaybackStatus.Ended
            LibVlc.STATE_OPENING, LibVlc.STATE_BUFFERING -> PlaybackStatus.Buffering
            else -> PlaybackStatus.Idle
        }

        videoHeight = frames.height

        // Reaplica o volume quando o do VLC difere do escolhido.
        val want = volumePercent()
        val cur = lib.libvlc_audio_get_volume(mp)
        // A negative reading is skipped, not overwritten.
        if (cur >= 0 && cur != want) worker.execute { if (!released) lib.libvlc_audio_set_volume(mp, want) }

        // Qualquer mudança nas trilhas ou na altura do vídeo avisa a interface por tracksVersion.
        val audioCount = lib.libvlc_audio_get_track_count(mp)
        val spuCount = lib.libvlc_video_get_spu_count(mp)
        // The video height is part of the signature, so a size change alone also bumps
        // tracksVersion.
        val sig = "$audioCount/$spuCount/" +
            "${lib.libvlc_audio_get_track(mp)}/${lib.libvlc_video_get_spu(mp)}/${frames.height}"
        if (sig != trackSignature) {
            trackSignature = sig
            tracksVersion++
        }

        // Desliga a legenda que o VLC ativou sozinho, se as legendas estão desabilitadas.
        if (!subtitlesChecked && spuCount > 0) {
            subtitlesChecked = true
            if (!subtitlesEnabled && lib.libvlc_video_get_spu(mp) != -1) {
                worker.execute { lib.libvlc_video_set_spu(mp, -1) }
            }
        }

        // reported allows one end or error report per load; load resets it.
        if (!reported && n == LibVlc.STATE_ENDED) {
            reported = true
            // Fim sem duração conhecida conta como falha de rede.
            if (len > 0) listener?.onEnded() else listener?.onError(PlaybackError(PlayerFailure.Network))
        } else if (!reported && n == LibVlc.STATE_ERROR) {
            reported = true
            listener?.onError(PlaybackError(PlayerFailure.ServerRefused))
        }
    }

    override fun load(url: HttpUrl, startAtMs: Long?) {
        if (released) return
        lastUrl = url
        reported = false
        pendingSeekMs = null
        opening = true
        subtitlesChecked = false
        status = PlaybackStatus.Buffering
        frames.reset()

        val options = buildList {
            add(":http-user-agent=ValtaVia/1.0")
            add(":http-reconnect")
            add(":network-caching=1500")
            if (startAtMs != null && startAtMs > 0) {
                // start-time takes seconds, and Locale.ROOT keeps '.' as the decimal separator:
                // 90500 ms becomes "90.500".
                add(":start-time=" + String.format(Locale.ROOT, "%.3f", startAtMs / 1000.0))
            }
            languageCodes(audioLanguage)?.let { add(":audio-language=$it") }
            if (subtitlesEnabled) languageCodes(subtitleLanguage)?.let { add(":sub-language=$it") }
        }

        worker.execute {
            if (released) return@execute
            // Stops the current media before replacing it.
            lib.libvlc_media_player_stop(mp)
            val media = lib.libvlc_media_new_location(instance, url.toString())
            if (media == null) {
                // The error is delivered on the main dispatcher, like the other listener calls.
                scope.launch { listener?.onError(PlaybackError(PlayerFailure.ServerRefused)) }
                return@execute
            }
            options.forEach { lib.libvlc_media_add_option(media, it) }
            lib.libvlc_media_player_set_media(mp, media)
            // The player keeps its own reference to the media, so this one is dropped right after
            // set_media.
            lib.libvlc_media_release(media)
            lib.libvlc_media_player_play(mp)
        }
    }

    /** Volume de 0f..1f, aplicado ao VLC em porcentagem (0..100). */
    override fun setVolume(value: Float) {
        volume = value.coerceIn(0f, 1f)
        val want = volumePercent()
        worker.execute { if (!released) lib.libvlc_audio_set_volume(mp, want) }
    }

    /**
     * null volume counts as full; 0.5f becomes 50.
     */
    private fun volumePercent(): Int = Math.round((volume ?: 1f) * 100)

    override fun play() {
        if (released) return
        when (lib.libvlc_media_player_get_state(mp)) {
            // After end (6) or error (7), play reopens the last URL from the start instead of
            // unpausing.
            LibVlc.STATE_ENDED, LibVlc.STATE_ERROR -> lastUrl?.let { load(it) }
            else -> worker.execute { if (!released) lib.libvlc_media_player_set_pause(mp, 0) }
        }
    }

    override fun pause() {
        if (released) return
        worker.execute { if (!released) lib.libvlc_media_player_set_pause(mp, 1) }
    }

    override fun seekTo(positionMs: Long) {
        if (released) return
        // Depois do fim, o seek reabre a mídia a partir da posição pedida.
        if (lib.libvlc_media_player_get_state(mp) == LibVlc.STATE_ENDED) {
            // load clears pendingSeekMs, so only startAtMs carries the position.
            lastUrl?.let { load(it, startAtMs = positionMs) }
        } else if (opening) {
            // Enquanto a mídia abre, o seek fica guardado até o poll aplicá-lo.
            pendingSeekMs = positionMs.coerceAtLeast(0)
        } else {
            worker.execute { if (!released) lib.libvlc_media_player_set_time(mp, positionMs) }
        }
    }

    override fun retry() {
        lastUrl?.let { load(it) }
    }

    override fun stop() {
        if (released) return
        status = PlaybackStatus.Idle
        opening = false
        pendingSeekMs = null
        frames.reset()
        worker.execute { if (!released) lib.libvlc_media_player_stop(mp) }
    }

    override fun release() {
        if (released) return
        released = true
        listener = null
        scope.cancel()
        // Mantém os callbacks de quadros vivos até o player ser liberado.
        val keepAlive = frames
        worker.execute {
            lib.libvlc_media_player_stop(mp)
            lib.libvlc_media_player_release(mp)
            // This read exists only to keep keepAlive captured by the lambda.
            keepAlive.counter.get()
        }
        // shutdown still lets the queued stop and release tasks run.
        worker.shutdown()
    }

    private var audioLanguage: String? = null
    private var subtitleLanguage: String? = null
    private var subtitlesEnabled = false
    private var lastUrl: HttpUrl? = null

    override fun setTrackPreferences(audioLanguage: String?, subtitleLanguage: String?, subtitlesEnabled: Boolean) {
        this.audioLanguage = audioLanguage
        this.subtitleLanguage = subtitleLanguage
        this.subtitlesEnabled = subtitlesEnabled
        // Desabilitar as legendas desliga já a legenda ativa.
        if (!subtitlesEnabled && !released) worker.execute { if (!released) lib.libvlc_video_set_spu(mp, -1) }
    }

    override fun trackOptions(kind: TrackKind): List<TrackOption> {
        if (released) return emptyList()
        return when (kind) {
            TrackKind.Audio -> {
                val current = lib.libvlc_audio_get_track(mp)
                // Entries with negative ids are dropped; for subtitles, "off" is added separately
                // with a null id.
                labeled(lib.readTracks(lib.libvlc_audio_get_track_description(mp)).filter { it.id >= 0 })
                    .map { (t, label) -> TrackOption(label, t.id == current, t.id) }
            }
            TrackKind.Subtitles -> {
                val current = lib.libvlc_video_get_spu(mp)
                val tracks = labeled(lib.readTracks(lib.libvlc_video_get_spu_description(mp)).filter { it.id >= 0 })
                if (tracks.isEmpty()) emptyList()
                else listOf(TrackOption(tr("Desligadas"), current < 0, null)) +
                    tracks.map { (t, label) -> TrackOption(label, t.id == current, t.id) }
            }
            TrackKind.Quality -> emptyList()
        }
    }

    override fun selectTrack(kind: TrackKind, option: TrackOption) {
        if (released) return
        // The "off" option has a null id and becomes -1, which disables the track.
        val id = option.id as? Int ?: -1
        worker.execute {
            if (released) return@execute
            when (kind) {
                TrackKind.Audio -> lib.libvlc_audio_set_track(mp, id)
                TrackKind.Subtitles -> lib.libvlc_video_set_spu(mp, id)
                TrackKind.Quality -> Unit
            }
        }
    }

    /**
     * Rótulos legíveis das trilhas: o texto entre colchetes do nome do VLC ("[English]" -> "English"),
     * senão o próprio nome, senão "Faixa N"; com a primeira letra maiúscula.
     */
    private fun labeled(tracks: List<VlcTrack>): List<Pair<VlcTrack, String>> {
        val base = tracks.mapIndexed { i, t ->
            val raw = Regex("""\[(.+)]""").find(t.name)?.groupValues?.get(1)?.trim()
                ?: t.name.trim().ifBlank { tr("Faixa {0}", i + 1) }
            Pair(t, raw.replaceFirstChar { it.titlecase(Locale.ROOT) })
        }
        // Rótulos repetidos ganham numeração: "Português (1)", "Português (2)".
        val dupes = base.groupingBy { it.second }.eachCount()
        val seen = HashMap<String, Int>()
        return base.map { (t, label) ->
            if ((dupes[label] ?: 0) < 2) t to label
            else {
                val n = (seen[label] ?: 0) + 1
                seen[label] = n
                t to "$label ($n)"
            }
        }
    }

    /** Converte um código de idioma no código curto e no ISO 639-2, separados por vírgula. */
    private fun languageCodes(code: String?): String? {
        if (code.isNullOrBlank()) return null
        val locale = Locale.forLanguageTag(code)
        // isO3Language throws when there is no three-letter code, so a failure only drops that
        // part. "pt-BR" gives "pt,por".
        val iso3 = runCatching { locale.isO3Language }.getOrNull()
        return listOfNotNull(locale.language.takeIf { it.isNotBlank() }, iso3?.takeIf { it.isNotBlank() })
            .distinct()
            .joinToString(",")
            .ifBlank { null }
    }
}

/** kernel32 binding for power management; null where it can't be loaded. */
private val windowsPower: WindowsPower? by lazy {
    // Catches Throwable so that link errors, which are not Exceptions, also give null.
    try {
        Native.load("kernel32", WindowsPower::class.java)
    } catch (e: Throwable) {
        null
    }
}

/**
 * Whether playback should pause when the app is hidden.
 */
var pauseWhenAppHidden: Boolean = false
    private set

/** Builds the player engine through [VlcRuntime]; falls back to [MissingVlcEngine] if unavailable. */
@Composable
fun rememberPlayerEngine(): PlayerEngine = remember {
    val runtime = VlcRuntime.get()
    if (runtime != null) VlcEngine(runtime.lib, runtime.instance) else MissingVlcEngine()
}

/**
 * Renders the engine's video frames through a single [Canvas], scaled
 * according to [fit] and centred in the available space.
 */
@Composable
fun VideoSurface(
    engine: PlayerEngine,
    fit: VideoFit,
    subtitleBottomFraction: Float,
    preview: Boolean,
    modifier: Modifier = Modifier,
) {
    val vlc = engine as? VlcEngine
    val frames = vlc?.frames

    // Redraw when the engine delivers a new frame.
    val rev = remember { mutableLongStateOf(0L) }
    // Keyed on frames, so a new engine restarts the poll loop.
    LaunchedEffect(frames) {
        if (frames == null) return@LaunchedEffect
        while (true) {
            // Suspends until the next display frame, so the counter is polled once per frame. The
            // state is written only on change, which avoids needless redraws.
            withFrameNanos { }
            val current = frames.counter.get()
            if (current != rev.longValue) rev.longValue = current
        }
    }

    val current = remember { CurrentFrame() }
    DisposableEffect(Unit) {
        onDispose { current.close() }
    }

    val background = if (preview) Color.Transparent else Color.Black
    Canvas(modifier.background(background)) {
        // Zero means no frame has arrived yet, so only the background is drawn.
        if (rev.longValue == 0L) return@Canvas
        val paint = frames?.let { current.paintFor(rev.longValue, it) } ?: return@Canvas
        val vw = current.width.toFloat()
        val vh = current.height.toFloat()
        val cw = size.width
        val ch = size.height
        val sx = cw / vw
        val sy = ch / vh
        val (drawW, drawH) = when (fit) {
            // Fit: whole frame; Crop: fill, cropped; Stretch: fill the canvas.
            VideoFit.Fit -> minOf(sx, sy).let { vw * it to vh * it }
            VideoFit.Crop -> maxOf(sx, sy).let { vw * it to vh * it }
            VideoFit.Stretch -> cw to ch
        }
        // Offsets go negative under Crop. For example, a 1920x1080 frame on a 1000x1000 canvas is
        // scaled to 1777.8x1000, so left is -388.9. The clip keeps the overflow inside the canvas.
        val left = (cw - drawW) / 2f
        val top = (ch - drawH) / 2f

        drawContext.canvas.nativeCanvas.apply {
            save()
            clipRect(Rect.makeWH(cw, ch))
            translate(left, top)
            scale(drawW / vw, drawH / vh)
            // The frame is drawn as one rect filled with the frame's paint.
            drawRect(Rect.makeWH(vw, vh), paint)
            restore()
        }
    }
}

/**
 * Keeps the system and display awake while the player is shown, through
 * SetThreadExecutionState(ES_CONTINUOUS | ES_SYSTEM_REQUIRED | ES_DISPLAY_REQUIRED);
 * the state is cleared again when the composition leaves.
 */
@Composable
fun PlayerWindowEffects() {
    DisposableEffect(Unit) {
        windowsPower?.SetThreadExecutionState(0x80000003.toInt())
        // ES_CONTINUOUS alone clears the system and display flags set above. toInt keeps the high
        // bit, giving a negative Int.
        onDispose { windowsPower?.SetThreadExecutionState(0x80000000.toInt()) }
    }
}
