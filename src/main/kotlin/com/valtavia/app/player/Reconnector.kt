package com.valtavia.app.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

/**
 * Religa o stream sozinho quando a conexão cai no meio.
 *
 *  - só tenta **depois de já ter tocado** (falha na primeira conexão não é "queda");
 *  - até 3 tentativas com espera crescente (1s, 2s, 3s);
 *  - só sinaliza **Erro** se esgotar as tentativas.
 *
 * Quem chama mostra **Carregando** ao receber `true`.
 */
class Reconnector(private val scope: CoroutineScope, private val player: PlayerEngine) {

    companion object { private const val STABLE_MS = 60_000L }   // zera o contador após estável

    private var everPlayed = false
    private var attempts = 0
    private var lastAt = 0L
    private var job: Job? = null

    /** Tentativas de religação já feitas (pra UI). */
    val count: Int get() = attempts

    /** Marca que já tocou: daqui um Erro vira candidato a religação. */
    fun playing() { everPlayed = true }

    /** Reset total — começa do zero no próximo erro. */
    fun reset() { job?.cancel(); everPlayed = false; attempts = 0 }

    /** @return true se vai tentar religar (≤3, religando do ponto); false = mostre o Erro. */
    fun reconnect(url: HttpUrl?, startAtMs: Long?): Boolean {
        val now = System.currentTimeMillis()
        // lastAt starts at 0, so the first call always resets the budget. After more than 60 s
        // without an attempt, three new tries are available.
        if (now - lastAt > STABLE_MS) attempts = 0      // ficou estável → orçamento zera
        // The stability reset runs before this check, so a drop after a long stable run is not
        // refused for an old budget.
        if (url == null || !everPlayed || attempts >= 3) return false
        attempts++
        lastAt = now
        // Attempt 1 waits 1000 ms, attempt 2 waits 2000 ms and attempt 3 waits 3000 ms.
        val wait = 1000L * attempts                      // 1s, 2s, 3s
        // Only one delayed load may be pending. A new failure during the wait replaces it.
        job?.cancel()
        job = scope.launch { delay(wait); player.load(url, startAtMs) }
        return true
    }
}
