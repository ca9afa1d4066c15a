package com.valtavia.app.update

import com.valtavia.core.update.AppRelease
import java.io.File

/**
 * O estado do processo de actualizacao, tal como a UI o mostra. Uma maquina de estados
 * explicita para o dialogo so ter de desenhar, nunca de adivinhar o que falta acontecer.
 */
sealed interface UpdateState {
    /** Nada a anunciar. */
    data object Idle : UpdateState

    /** A verificacao manual obteve resposta e a versao instalada esta em dia. */
    data object UpToDate : UpdateState

    /**
     * A verificacao manual nao obteve resposta do feed. Distinto de [UpToDate]: sem resposta
     * nao se pode afirmar que a versao instalada esta em dia.
     */
    data object CheckFailed : UpdateState

    /** O feed anunciou uma release mais nova do que a instalada - o banner aparece. */
    data class Available(val release: AppRelease) : UpdateState

    /** A transferir. `progress` e a fraccao ja recebida. */
    data class Downloading(private val release: AppRelease, val progress: Float) : UpdateState

    /** O artefacto foi descarregado para `file` e esta pronto a instalar. */
    data class Ready(val release: AppRelease, val file: File) : UpdateState

    /** A transferencia falhou. O banner mantem-se para tentar outra vez. */
    data class Failed(val release: AppRelease) : UpdateState
}
