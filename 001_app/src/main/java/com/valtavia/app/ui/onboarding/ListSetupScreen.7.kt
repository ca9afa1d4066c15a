package com.valtavia.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.FpBadge
import com.valtavia.app.ui.theme.FpColors

// Placeholder for the site method: a header with an EM BREVE badge and a short explanation.
@Composable
private fun SiteComingSoon() {
    ComingSoonHeader(tr("Pelo site"))
    Spacer(modifier = Modifier.height(16.dp))
    val s = tr("Em breve você vai poder enviar a lista pelo site, com o MAC e a chave deste aparelho, sem digitar nada na TV.")
    Text(
        text = s,
        color = com.valtavia.app.ui.theme.FpColors.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun ComingSoonHeader(title: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1 gives the title all leftover width, keeping the badge pinned at the row's end
        // even when the title is long.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = com.valtavia.app.ui.theme.FpColors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
        )
        FpBadge(tr("EM BREVE"), FpColors.warning)
    }
}

/**
 * Site counts as available for any non-null URL, even an empty one, and UserPassword is always
 * offered. The when has no else branch, so a new SetupMethod must be handled here.
 */
private fun isSetupMethodAvailable(codeAvailable: Boolean, siteUrl: String?, it: SetupMethod): Boolean {
    return when (it) {
        SetupMethod.UserPassword -> true
        SetupMethod.AccessCode -> codeAvailable
        SetupMethod.Site -> siteUrl != null
    }
}

/**
 * Writing the state recomposes whatever reads method with the new selection.
 */
private fun onListMethodSelected(m: SetupMethod, method: MutableState<SetupMethod>) {
    method.value = m
}

private fun onListMethodSelectedAlt(m: SetupMethod, method: MutableState<SetupMethod>) {
    method.value = m
}
