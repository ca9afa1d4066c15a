package com.valtavia.app.ui.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.valtavia.app.data.AppPrefs
import com.valtavia.app.data.CatalogState
import com.valtavia.app.data.LayoutMode
import com.valtavia.app.device.DeviceKind
import com.valtavia.app.i18n.AppLanguage
import com.valtavia.app.ui.AccountState
import com.valtavia.app.ui.PinResult
import com.valtavia.app.ui.SettingsSection
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class SettingsSectionContentTest {
    @Test
    fun aToggleHandsUpdatePrefsTheChangedPreference() = runComposeUiTest {
        val prefs = AppPrefs(confirmExit = true, autoRefreshCatalog = true)
        val updates = mutableListOf<(AppPrefs) -> AppPrefs>()
        val actions = SettingsActions(
            AccountState.Checking, null, null, null, null, prefs, LayoutMode.Horizontal, CatalogState.Idle, false, emptyList(),
            updatePrefs = { updates += it }, changeLayout = null, deviceKind = DeviceKind.Desktop, versionName = "1.0",
            clearImageCache = {}, refreshCatalog = {}, setPin = { PinResult.Ok }, unlock = { PinResult.Ok }, lock = {},
            disableParental = { PinResult.Ok }, language = AppLanguage.Pt, setLanguage = {}, license = null,
        )
        setContent { SettingsSectionContent(SettingsSection.General, actions) }
        onNodeWithText("Confirmar ao sair").performClick()
        assertEquals(prefs.copy(confirmExit = false), updates.single()(prefs))
    }
}
