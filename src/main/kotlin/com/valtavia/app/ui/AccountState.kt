/*
 * Represents an account check as still checking, ready with the account and its saved list, or
 * failed with a message.
 */
package com.valtavia.app.ui

import com.valtavia.app.data.SavedList
import com.valtavia.core.xtream.AccountInfo

sealed interface AccountState {
    data object Checking : AccountState

    data class Ready(val account: AccountInfo, val list: SavedList) : AccountState

    data class Failed(val message: String) : AccountState
}
