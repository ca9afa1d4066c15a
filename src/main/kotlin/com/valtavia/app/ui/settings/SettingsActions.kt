package com.valtavia.app.ui.settings

import com.valtavia.app.data.AppPrefs
import com.valtavia.app.data.CatalogState
import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.data.LayoutMode
import com.valtavia.app.data.SavedList
import com.valtavia.app.device.DeviceKind
import com.valtavia.app.i18n.AppLanguage
import com.valtavia.app.ui.AccountState
import com.valtavia.app.ui.PinResult

/** Estado e ações de que a tela de configurações precisa. */
class SettingsActions(
    val account: AccountState,
    val list: SavedList?,
    val identity: DeviceIdentity?,
    val siteUrl: String?,
    val checkUpdate: (() -> Unit)?,
    val prefs: AppPrefs,
    val layoutMode: LayoutMode,
    val catalog: CatalogState,
    val parentalUnlocked: Boolean,
    val adultCategories: List<String>,
    val updatePrefs: ((AppPrefs) -> AppPrefs) -> Unit,
    val changeLayout: (() -> Unit)?,
    val deviceKind: DeviceKind,
    val versionName: String,
    val clearImageCache: () -> Unit,
    val refreshCatalog: () -> Unit,
    val setPin: (String) -> PinResult,
    val unlock: suspend (String) -> PinResult,
    val lock: () -> Unit,
    val disableParental: suspend (String) -> PinResult,
    val language: AppLanguage,
    val setLanguage: (AppLanguage) -> Unit,
    val license: String?,
)
