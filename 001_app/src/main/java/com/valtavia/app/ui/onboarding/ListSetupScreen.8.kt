package com.valtavia.app.ui.onboarding

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.SavedList

// Layout: on a wide screen (landscape, at least 600dp across) the header and one row per method sit
// in a scrolling column on the left and the selected method's form content on the right. Otherwise
// the header, a horizontally scrolling row of method chips and the form content are stacked in one
// scrolling column.
@Composable
fun ListSetupScreen(
    onCancel: () -> Unit,
    editing: SavedList? = null,
    initialMethodWhenEditing: SetupMethod? = null,
    autoFocusName: Boolean = false,
    replaceRequest: Int = 0,
    setupRequest: Int = 0,
) {
    // When editing, open straight on the given method; otherwise on initialMethod().
    var method by rememberSaveable { mutableStateOf(initialMethodWhenEditing ?: initialMethod()) }
    // Keyed on autoFocusName, so it also runs on first composition and after recreation. When not
    // editing it overrides the saved method with initialMethod().
    LaunchedEffect(autoFocusName) {
        if (autoFocusName && editing == null) method = initialMethod()
    }
    // Fill the forms from the open list, the edited list or the folder to set up.
    val st = state
    // Keyed on Unit, so the forms are filled once per entry into composition. A later change to
    // editing or the folder paths does not refill them. Branch order is the priority: an adopted
    // list screen first, then the edited list, then the active folder, then the setup folder.
    LaunchedEffect(Unit) {
        when {
            st.listScreen != ListScreen.None -> return@LaunchedEffect // already adopted from the main screen (the bottomsheet)
            editing != null -> {
                editedList = editing
                forms.method = editing.method
                forms.applyConfig(editing.config)
                forms.onNameChanged()
                // The name is set after onNameChanged(), so the form always ends up holding the
                // edited list's name.
                forms.name = editing.name
                forms.replace = false
            }
            st.activeFolderPath != null -> st.selectFolder(st.activeFolderPath!!)
            setupFolderPath != null -> st.selectFolder(setupFolderPath)
        }
    }

    // The method list and each entry's availability come from SetupMethods.kt.
    val methods = setupMethods()
    val available: (SetupMethod) -> Boolean = { isMethodAvailable(it) }
    val shown = method

    ListSetupScaffold(onCancel = onCancel) { innerPadding ->
        BoxWithConstraints(Modifier.padding(innerPadding)) {
            // Both conditions are needed. For example, 700x400dp is wide, while 500x300dp
            // (landscape but too narrow) and 800x1200dp (portrait) are not.
            val wide = maxWidth > maxHeight && maxWidth >= 600.dp
            if (wide) {
                Row(
                    Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 28.dp),
                    horizontalArrangement = Arrangement.spacedBy(32.dp),
                ) {
                    // The weights split what is left after the 80dp of padding and 32dp of
                    // spacing. Each column scrolls on its own.
                    Column(Modifier.weight(0.4f).verticalScroll(rememberScrollState())) {
                        Header(onCancel, editing != null)
                        Spacer(Modifier.height(24.dp))
                        methods.forEach { m ->
                            MethodRow(m, available(m), method == m, onClick = { method = m })
                            Spacer(Modifier.height(12.dp))
                        }
                    }
                    Column(Modifier.weight(0.6f).verticalScroll(rememberScrollState())) {
                        // The form is shown even for an unavailable method. Its availability is
                        // passed along.
                        MethodContent(shown, available(shown), forms)
                    }
                }
            } else {
                Column(
                    Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 24.dp),
                ) {
                    Header(onCancel, editing != null)
                    // With no methods, the chip row and its spacer are skipped, and the header
                    // sits directly above the form.
                    if (methods.isNotEmpty()) {
                        Spacer(Modifier.height(20.dp))
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            methods.forEach { m ->
                                MethodChip(m, available(m), method == m, onClick = { method = m })
                            }
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    MethodContent(shown, available(shown), forms)
                }
            }
        }
    }
}
