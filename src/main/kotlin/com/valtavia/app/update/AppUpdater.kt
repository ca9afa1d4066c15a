package com.valtavia.app.update

import com.valtavia.app.i18n.AppLanguage
import com.valtavia.app.i18n.I18n
import com.valtavia.app.platform.AppConfig
import com.valtavia.core.update.AppRelease
import com.valtavia.core.update.AppUpdateClient
import com.valtavia.core.update.DownloadResult
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Orquestra a actualizacao da app: consulta o feed, descarrega o artefacto e entrega-o ao
 * [UpdateInstaller] da plataforma. A UI observa [state].
 *
 * Com as actualizacoes desligadas ou sem um `siteUrl` valido o updater fica inerte.
 */
class AppUpdater(
    private val config: AppConfig,
    cacheDir: File,
    val installer: UpdateInstaller,
    private val scope: CoroutineScope,
) {
    /**
     * The client is null when updates are off or siteUrl does not parse. Every action below then
     * returns early.
     */
    private val client = if (config.updatesEnabled) {
        config.siteUrl?.toHttpUrlOrNull()?.let { AppUpdateClient(it, config.updateFeed) }
    } else {
        null
    }
    private val dir = File(cacheDir, "updates")

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    init {
        // Apaga os artefactos descarregados em sessoes anteriores.
        scope.launch {
            // listFiles() returns null while the directory does not exist yet, and then nothing is
            // deleted.
            dir.listFiles()?.forEach { it.delete() }
        }
    }

    /** Se esta build consegue actualizar de todo (feed activo e endereco valido). */
    val available: Boolean get() = client != null

    /** A versao instalada (`versionName`). */
    val currentVersion: String get() = config.versionName

    private var checkedThisSession = false
    private var download: Job? = null

    /**
     * Pergunta ao feed pela release mais recente e, se for mais nova do que esta build, avisa.
     * Numa verificacao automatica as falhas nao tocam na UI ([UpdateState.Idle]).
     *
     * A verificacao automatica so bate na rede uma vez por sessao.
     *
     * @param manual a chamada veio do utilizador ("Procurar actualizacoes") e nao do arranque:
     *   tem de dar resposta visivel, mesmo quando nao ha nada novo ou a consulta falha.
     */
    fun check(manual: Boolean = false) {
        val client = client ?: return
        if (!manual && checkedThisSession) return
        // Uma actualizacao em curso ou ja descarregada nao e sobreposta por uma nova verificacao.
        if (_state.value is UpdateState.Downloading || _state.value is UpdateState.Ready) return
        // This is set before the coroutine runs, so a second call made while the query is still in
        // flight does not launch another. A manual check also suppresses the later automatic one.
        checkedThisSession = true
        scope.launch {
            val latest = client.latest()
            _state.value = when {
                // Only a strictly higher versionCode counts as newer. An equal code with a
                // different versionName does not.
                latest != null && latest.versionCode > config.versionCode -> UpdateState.Available(latest)
                // A verificacao manual responde sempre.
                manual && latest != null -> UpdateState.UpToDate
                manual -> UpdateState.CheckFailed
                else -> UpdateState.Idle
            }
        }
    }

    /** Baixa o artefacto da release referenciada pelo estado (Available/Failed) e prepara a instalacao. */
    fun start() {
        val client = client ?: return
        val release = when (val s = _state.value) {
            is UpdateState.Available -> s.release
            is UpdateState.Failed -> s.release
            else -> return
        }
        // Cancels any earlier download first, so two jobs never write the same target file or race
        // on the state.
        download?.cancel()
        download = scope.launch {
            _state.value = UpdateState.Downloading(release, 0f)
            // O ficheiro tem a extensao que o instalador da plataforma indica.
            val target = File(dir, "ValtaVia-${release.versionName}.${installer.fileExtension}")
            // A rede avisa muito mais vezes do que uma percentagem tem valores distintos: so
            // voltamos a recompor a UI quando o numero visivel muda.
            var lastShown = -1
            // Progress is only republished when its whole percentage changes: 0.423 and 0.427 both
            // show as 42, so a download emits at most about 101 states.
            val result = client.download(release, target) { progress ->
                val shown = (progress * 100).toInt()
                if (shown != lastShown) {
                    lastShown = shown
                    _state.value = UpdateState.Downloading(release, progress)
                }
            }
            // Any result other than Ok becomes Failed, which keeps the release so start() can
            // retry it.
            _state.value = when (result) {
                is DownloadResult.Ok -> UpdateState.Ready(release, result.file)
                else -> UpdateState.Failed(release)
            }
        }
    }

    /** Fecha o dialogo e cancela o download que ainda estiver a correr. */
    fun dismiss() {
        download?.cancel()
        _state.value = UpdateState.Idle
    }

    /**
     * As notas que o proprio release publica, no idioma da app; cai no Portugues quando esse ainda nao
     * chegou. Notas em branco contam como ausentes.
     */
    fun notesFor(release: AppRelease): String? {
        val code = when (I18n.language) {
            AppLanguage.Pt -> "pt"
            AppLanguage.En -> "en"
            AppLanguage.Es -> "es"
        }
        // Portuguese is used only when the language's entry is missing. A blank entry in the app's
        // language returns null without trying Portuguese.
        return (release.notes[code] ?: release.notes["pt"])?.takeIf { it.isNotBlank() }
    }
}
