package com.valtavia.core.xtream

import okhttp3.HttpUrl

/** Where and as whom to reach one list on its panel. */
data class XtreamCredentials(val server: HttpUrl, val username: String, val password: String)

/** The panel's account info; times in epoch seconds. */
data class AccountInfo(
    val isTrial: Boolean,
    val expiresAtEpochSeconds: Long?,
    val createdAtEpochSeconds: Long?,
    val maxConnections: Int?,
    val activeConnections: Int?,
)

/** The parts of the catalog, reported one by one while it loads. */
enum class CatalogPart { Live, Movies, Series }

/** The outcome of a login. A failure's [Failure.message] is a Portuguese key for `tr`. */
sealed interface AuthResult {
    data class Success(val account: AccountInfo) : AuthResult

    sealed class Failure(val message: String) : AuthResult

    data object InvalidCredentials : Failure("Usuário ou senha incorretos.")
    data object Expired : Failure("Esta lista está vencida. Renove com o seu fornecedor.")
    data object Banned : Failure("Esta lista foi bloqueada pelo servidor.")
    data object Disabled : Failure("Esta lista está desativada no servidor.")
    data object NotAllowed : Failure("O servidor não liberou esta lista.")
    data object NotAPanel : Failure("Não encontramos um servidor de listas nesse endereço. Confira a URL.")
    data object BadResponse : Failure("O servidor respondeu em um formato que o app não reconhece.")
    data class HttpError(val code: Int) : Failure("O servidor respondeu com erro ({0}). Tente de novo em instantes.")
    data object UnknownHost : Failure("Servidor não encontrado. Confira a URL e a sua conexão.")
    data object Timeout : Failure("O servidor demorou demais para responder.")
    data object ConnectFailed : Failure("Não foi possível conectar ao servidor. Confira a URL e a porta.")
    data object TlsFailed : Failure("Falha na conexão segura (HTTPS). Tente o endereço com http://.")
    data object NetworkError : Failure("Erro de conexão. Verifique a internet e tente de novo.")
}

/** The outcome of a catalog, info or EPG request. */
sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    data class Error(val failure: AuthResult.Failure) : ApiResult<Nothing>
}
