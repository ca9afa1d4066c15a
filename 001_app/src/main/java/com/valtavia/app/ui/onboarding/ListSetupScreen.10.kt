package com.valtavia.app.ui.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.FpBadge
import com.valtavia.app.ui.theme.FpColors

// This file shows part of the list setup screen's top-level functions. This part holds the
// method chip and method content bodies.
// Members used here, declared in other parts:
// @Composable fun UserPasswordForm(state: ListSetupState, onConnect: (String, String, String, String) -> Unit, onEdited: () -> Unit, editing: SavedList?)
// @Composable fun AccessCodeForm(forms: SetupForms)
// @Composable fun AccessCodeComingSoon()
// @Composable fun SiteInfo(siteUrl: String, identity: DeviceIdentity)
// @Composable fun SiteComingSoon()

/** MethodChip — ícone 18 + gap 8 + label. */
@Composable
private fun ColumnScope.MethodChipContent(method: SetupMethod, selected: Boolean, available: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only the icon tint marks selection; the label colour stays the same.
        Icon(
            method.icon, null, Modifier.size(18.dp),
            tint = if (selected) FpColors.primaryBright else FpColors.textSecondary,
        )
        Spacer(Modifier.width(8.dp))
        Text(tr(method.title), style = MaterialTheme.typography.labelLarge, color = FpColors.textPrimary)
        // The badge and its 8dp gap appear only for unavailable methods, so available chips end
        // right after the label.
        if (!available) {
            Spacer(Modifier.width(8.dp))
            FpBadge(tr("EM BREVE"), FpColors.warning)
        }
    }
}

/** Corpo do conteúdo: padding 24. */
@Composable
private fun MethodContentBody(method: SetupMethod, forms: SetupForms, available: Boolean) {
    Column(modifier = Modifier.padding(24.dp)) {
        when (method) {
            // This method ignores `available` and always renders the form.
            SetupMethod.UserPassword -> UserPasswordForm(forms.state, forms.onConnect, forms.onEdited, forms.editing)
            // An unavailable access-code method shows a placeholder instead of the form.
            SetupMethod.AccessCode -> if (available) AccessCodeForm(forms) else AccessCodeComingSoon()
            // Site needs both availability and a non-null URL; either one missing falls back to
            // the coming-soon placeholder, so SiteInfo always gets a URL.
            SetupMethod.Site -> if (available && forms.siteUrl != null) SiteInfo(forms.siteUrl, forms.identity) else SiteComingSoon()
        }
    }
}
