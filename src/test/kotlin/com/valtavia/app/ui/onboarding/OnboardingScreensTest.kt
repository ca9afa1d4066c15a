/*
 * Renders the two onboarding screens on their own, with plain lambdas as callbacks, so no view
 * model is involved. TermsScreen must keep its accept button disabled until the terms box is
 * ticked, then call onAccept once per click. ListSetupScreen must show an error it is given in its
 * state and pass the four fields to onConnect exactly as typed.
 */
package com.valtavia.app.ui.onboarding

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.valtavia.app.ui.ListSetupState
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class OnboardingScreensTest {
    @Test
    fun termsButtonStaysOffUntilTheBoxIsTicked() = runComposeUiTest {
        var accepted = 0
        setContent { TermsScreen(onAccept = { accepted++ }) }
        onNodeWithText("Aceitar e continuar").assertIsNotEnabled()
        onNodeWithText("Li e aceito os termos de uso").performClick()
        onNodeWithText("Aceitar e continuar").assertIsEnabled().performClick()
        assertEquals(1, accepted)
    }

    /** The view model decides the user is missing; the screen shows it and sends the fields as typed. */
    @Test
    fun listFormShowsTheUserErrorAndSendsWhatWasTyped() = runComposeUiTest {
        var sent: List<String>? = null
        var edits = 0
        setContent {
            ListSetupScreen(
                state = ListSetupState(usernameError = "Informe o usuário."),
                onConnect = { n, s, u, p -> sent = listOf(n, s, u, p) },
                onConnectWithCode = { _, _, _, _ -> },
                onEdited = { edits++ },
                codeAvailable = false,
            )
        }
        onNodeWithText("Informe o usuário.").assertIsDisplayed()
        // fields[1] and fields[3] feed s and p, the second and fourth values onConnect receives;
        // the other two fields are left empty.
        val fields = onAllNodes(hasSetTextAction())
        fields[1].performTextInput("http://tv.local:8080 ")
        fields[3].performTextInput("segredo")
        onNodeWithText("Conectar").performScrollTo().performClick()
        // The trailing space in the address arrives as typed, so the screen does not trim it.
        assertEquals(listOf("", "http://tv.local:8080 ", "", "segredo"), sent)
        // onEdited fires once for each of the two fields typed into.
        assertEquals(2, edits)
    }
}
