package com.valtavia.core.partner

import com.valtavia.core.xtream.AuthResult
import com.valtavia.core.xtream.XtreamClient
import com.valtavia.core.xtream.XtreamCredentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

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
    /** Letters and digits, with at most one dash between two groups; the form caps codes at 24 characters. */
    private val shape = Regex("[A-Z0-9]+(-[A-Z0-9]+)?")

    /** " abcd 1234 " becomes "ABCD1234": no spaces, upper case. */
    fun normalize(input: String): String = input.filterNot(Char::isWhitespace).uppercase()

    /** Whether a [normalize]d code has the shape of one, e.g. ABCD-1234 or ABCD1234. */
    fun isValid(code: String): Boolean = code.length <= 24 && shape.matches(code)
}

/** Client of the partner API's access codes. */
class AccessCodeClient(private val baseUrl: HttpUrl) {
    /**
     * Asks `GET <baseUrl>/codes/<code>` for the partner behind [code], which is [AccessCode.normalize]d first;
     * a code of the wrong shape never reaches the network. The answer is
     * `{"code": "ABCD-1234", "name": "...", "servers": ["http://...", ...]}`.
     */
    suspend fun resolve(code: String): AccessCodeResult {
        val normalized = AccessCode.normalize(code)
        if (!AccessCode.isValid(normalized)) return AccessCodeResult.InvalidFormat
        val reply = partnerCall(baseUrl.below("codes", normalized).build()) ?: return AccessCodeResult.Unavailable
        return when (reply.code) {
            in 200..299 -> runCatching {
                val json = reply.json()
                val servers = json.getJSONArray("servers").let { array ->
                    (0 until array.length()).mapNotNull { array.optString(it).toHttpUrlOrNull() }
                }
                // A partner with no usable server cannot be connected to: the answer is as good as none.
                if (servers.isEmpty()) AccessCodeResult.Unavailable
                else AccessCodeResult.Found(PartnerInfo(json.optString("code", normalized), json.getString("name"), servers))
            }.getOrDefault(AccessCodeResult.Unavailable)
            400 -> AccessCodeResult.InvalidFormat
            404 -> AccessCodeResult.NotFound
            403, 410 -> AccessCodeResult.Disabled
            429 -> AccessCodeResult.TooManyAttempts
            else -> AccessCodeResult.Unavailable
        }
    }
}

/** The outcome of [authenticateAny]: the result, and the server that gave it. */
data class ServerAttempt(val result: AuthResult, val server: HttpUrl)

/**
 * Logs in on each of [servers] in turn and stops at the first that accepts, or at a failure about the
 * account; when none does, the attempt carries the first server's failure.
 */
suspend fun XtreamClient.authenticateAny(servers: List<HttpUrl>, username: String, password: String): ServerAttempt {
    var first: ServerAttempt? = null
    for (server in servers) {
        val attempt = ServerAttempt(authenticate(XtreamCredentials(server, username, password)), server)
        if (attempt.result is AuthResult.Success || (attempt.result as AuthResult.Failure).isAboutAccount()) return attempt
        if (first == null) first = attempt
    }
    // Callers always pass at least one server (a resolved partner has one or more).
    return first ?: throw NoSuchElementException("No server to log in on.")
}

/** Whether the failure is about the account itself, so another server of the partner would not help. */
fun AuthResult.Failure.isAboutAccount(): Boolean = when (this) {
    AuthResult.InvalidCredentials, AuthResult.Expired, AuthResult.Banned, AuthResult.Disabled, AuthResult.NotAllowed -> true
    else -> false
}
