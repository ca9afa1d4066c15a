package com.valtavia.app.ui.onboarding

import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.data.SavedList
import com.valtavia.app.ui.ListSetupState

/** Estado e callbacks usados pelos formulários das formas de adicionar uma lista. */
internal class SetupForms(
    val state: ListSetupState,
    val onConnect: (String, String, String, String) -> Unit,
    val onConnectWithCode: (String, String, String, String) -> Unit,
    val onEdited: () -> Unit,
    val editing: SavedList?,
    val siteUrl: String?,
    val identity: DeviceIdentity?,
)
