/*
 * Renders single settings sections with a SettingsActions built by actions. actions fills every
 * other field with a fixed, do-nothing value, so each test overrides only the callback it watches.
 * One test checks that a toggle hands updatePrefs a function that flips one preference. The other
 * checks that the parental unlock dialog sends the typed PIN to unlock and shows the refusal when
 * unlock answers Wrong.
 */
package com.valtavia.app.ui.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
    /**
     * By default updatePrefs ignores what it gets and unlock answers Ok. The account starts as
     * Checking, the catalog as Idle, and the layout is Horizontal on a Desktop device.
     */
    private fun actions(prefs: AppPrefs, updatePrefs: ((AppPrefs) -> AppPrefs) -> Unit = {}, unlock: suspend (String) -> PinResult = { PinResult.Ok }) =
        SettingsActions(
            AccountState.Checking, null, null, null, null, prefs, LayoutMode.Horizontal, CatalogState.Idle, false, emptyList(),
            updatePrefs = updatePrefs, changeLayout = null, deviceKind = DeviceKind.Desktop, versionName = "1.0",
            clearImageCache = {}, refreshCatalog = {}, setPin = { PinResult.Ok }, unlock = unlock, lock = {},
            disableParental = { PinResult.Ok }, language = AppLanguage.Pt, setLanguage = {}, license = null,
        )

    @Test
    fun aToggleHandsUpdatePrefsTheChangedPreference() = runComposeUiTest {
        val prefs = AppPrefs(confirmExit = true, autoRefreshCatalog = true)
        val updates = mutableListOf<(AppPrefs) -> AppPrefs>()
        setContent { SettingsSectionContent(SettingsSection.General, actions(prefs, updatePrefs = { updates += it })) }
        onNodeWithText("Confirmar ao sair").performClick()
        // updatePrefs receives a transform, not a value. Applying it to prefs shows that it
        // changes only confirmExit, from true to false.
        assertEquals(prefs.copy(confirmExit = false), updates.single()(prefs))
    }

    @Test
    fun aWrongPinIsRefusedInTheDialog() = runComposeUiTest {
        val tried = mutableListOf<String>()
        // With a PIN hash stored, the Parental section offers unlocking with the password.
        val locked = AppPrefs(parentalPinHash = "hash")
        setContent { SettingsSectionContent(SettingsSection.Parental, actions(locked, unlock = { tried += it; PinResult.Wrong })) }
        onNodeWithText("Desbloquear com a senha").performClick()
        onNode(hasSetTextAction()).performTextInput("1234")
        // hasClickAction narrows the match to the clickable Desbloquear node.
        onNode(hasText("Desbloquear") and hasClickAction()).performClick()
        onNodeWithText("Senha incorreta.").assertIsDisplayed()
        // unlock was called exactly once, with the PIN as typed.
        assertEquals(listOf("1234"), tried)
    }
}
