package com.valtavia.app.ui.onboarding

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.data.SavedList
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.ListSetupState
import com.valtavia.app.ui.components.FpBadge
import com.valtavia.app.ui.theme.FpColors

@Composable
private fun BoxScope.listSetupScreenBackground(
    onCancel: () -> Unit,
    editing: SavedList?,
    methods: List<SetupMethod>,
    available: (SetupMethod) -> Boolean,
    methodDelegate: MutableState<SetupMethod?>,
    shown: SetupMethod,
    forms: SetupForms,
) {
    // The padding modifier comes before the content, so the constraints this box gives its content
    // already exclude the system-bar insets.
    BoxWithConstraints(
        // O conteúdo do Setup precisa não cair sob a barra de sistema.
        Modifier
            .fillMaxSize()
            .safeDrawingPadding(),
    ) {
        // All seven arguments are forwarded in declaration order unchanged.
        listSetupScreenBoxContent(
            onCancel,
            editing,
            methods,
            available,
            methodDelegate,
            shown,
            forms,
        )
    }
}

// Recomposes the screen with the same arguments.
@Composable
private fun callListSetupScreen(
    state: ListSetupState,
    onConnect: (String, String, String, String) -> Unit,
    onConnectWithCode: (String, String, String, String) -> Unit,
    onEdited: () -> Unit,
    codeAvailable: Boolean,
    onCancel: () -> Unit,
    editing: SavedList?,
    startWithCode: Boolean,
    siteUrl: String,
    deviceIdentity: DeviceIdentity,
) = ListSetupScreen(
    state,
    onConnect,
    onConnectWithCode,
    onEdited,
    codeAvailable,
    onCancel,
    editing,
    startWithCode,
    siteUrl,
    deviceIdentity,
)

@Composable
private fun callHeader(
    onCancel: () -> Unit,
    editing: Boolean,
) = Header(onCancel, editing)

@Composable private fun ColumnScope.methodRowContent(method: SetupMethod, selected: Boolean, available: Boolean) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        MethodIcon(method.icon, selected)
        Spacer(Modifier.width(14.dp))
        // Weight 1f gives the text column only the width left after the icon, spacer and badge.
        // Long titles wrap instead of pushing the badge off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(tr(method.title), color = FpColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            Text(tr(method.subtitle), color = FpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // The badge appears only for unavailable methods, so available rows keep the full width
        // for text.
        if (!available) FpBadge(tr("EM BREVE"), FpColors.warning)
    }

@Composable
private fun callMethodRow(method: SetupMethod, available: Boolean, selected: Boolean, onClick: () -> Unit) =
    MethodRow(method, available, selected, onClick)
