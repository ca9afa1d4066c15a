/*
 * Authenticates a saved list's credentials against its server and publishes the outcome to the
 * view model's account state. A failure not about the account itself may fall back to a partner
 * server, and otherwise the localized failure is shown.
 */
package com.valtavia.app.ui

import com.valtavia.app.data.SavedList
import com.valtavia.app.i18n.localized
import com.valtavia.app.i18n.tr
import com.valtavia.core.partner.isAboutAccount
import com.valtavia.core.xtream.AuthResult
import com.valtavia.core.xtream.XtreamCredentials
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal class RefreshAccountAction(private val list: SavedList, private val viewModel: AppViewModel) {
    suspend operator fun invoke() {
        // An unparseable saved address fails immediately, before any authentication request is
        // made.
        val server = list.serverUrl.toHttpUrlOrNull()
        if (server == null) {
            viewModel._account.value =
                AccountState.Failed(tr("O endereço salvo é inválido. Configure a lista de novo."))
            return
        }
        val flow = viewModel._account
        val result = viewModel.client.authenticate(XtreamCredentials(server, list.username, list.password))
        when (result) {
            is AuthResult.Success -> flow.value = AccountState.Ready(result.account, list)
            is AuthResult.Failure -> {
                // Falhas da própria conta não tentam outro servidor parceiro.
                val partnerReady = if (result.isAboutAccount()) null else viewModel.switchPartnerServer(list)
                // Null here covers both failures about the account and a partner switch that
                // yields nothing.
                if (partnerReady != null) {
                    val (partnerList, partnerResult) = partnerReady
                    flow.value =
                        AccountState.Ready(partnerResult.account, partnerList)
                } else {
                    // The message comes from the first server's failure, not from any partner
                    // attempt.
                    flow.value = AccountState.Failed(result.localized())
                }
            }
        }
    }

}
