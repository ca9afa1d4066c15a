package com.valtavia.core.partner

import com.valtavia.core.xtream.AuthResult
import com.valtavia.core.xtream.XtreamClient
import com.valtavia.core.xtream.XtreamCredentials
import okhttp3.HttpUrl

/** The provider behind an access code, with its panel servers in the order to try them. */
data class PartnerInfo(val code: String, val name: String, val servers: List<HttpUrl>)

/** What the partner API answered for a code. A failure's [Failure.message] is a Portuguese key for `tr`. */
sealed interface AccessCodeResult {
    data class Found(val partner: PartnerInfo) : AccessCodeResult

    sealed class Failure(val message: String) : AccessCodeResult

    data object InvalidFormat : Failure("Código de acesso inválido. Confira e digite de novo.")
    data object NotFound : Failure("Código de acesso não encontrado. Confira com o seu fornecedor.")
    data object Disabled : Failure("Este código de acesso foi desativado. Fale com o seu fornecedor.")
    data object TooManyAttempts : Failure("Muitas tentativas seguidas. Aguarde um minuto e tente de novo.")
    data object Unavailable : Failure("Não foi possível validar o código agora. Verifique a internet e tente de novo.")
}

/** The shape of an access code, e.g. ABCD-1234. */
object AccessCode {
    fun normalize(input: String): String = TODO("issue 4")

    fun isValid(code: String): Boolean = TODO("issue 4")
}

/** Client of the partner API's access codes. */
class AccessCodeClient(private val baseUrl: HttpUrl) {
    suspend fun resolve(code: String): AccessCodeResult = TODO("issue 4")
}

/** The outcome of [authenticateAny]: the result, and the server that gave it. */
data class ServerAttempt(val result: AuthResult, val server: HttpUrl)

/**
 * Logs in on each of [servers] in turn and stops at the first that accepts; when none does, the
 * attempt carries the first server's failure.
 */
suspend fun XtreamClient.authenticateAny(servers: List<HttpUrl>, username: String, password: String): ServerAttempt =
    TODO("issue 4")

/** Whether the failure is about the account itself, so another server of the partner would not help. */
fun AuthResult.Failure.isAboutAccount(): Boolean = TODO("issue 4")
