package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.valtavia.app.i18n.tr
import com.valtavia.app.platform.LocalPlatformActions
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.vertical.SmallTag
import com.valtavia.app.ui.vertical.rating

@Composable
private fun Meta(rating: Double?, parts: List<String>, tags: List<String> = emptyList()) {
  Row(horizontalArrangement = Arrangement.spacedBy(14.dp),
      verticalAlignment = Alignment.CenterVertically) {
    // A null rating hides the star entirely, and an empty parts list adds no text.
    if (rating != null) Text("★ ${rating(rating)}", color = FpColors.rating, style = MaterialTheme.typography.titleMedium)
    if (parts.isNotEmpty()) Text(parts.joinToString("  ·  "), color = FpColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
    tags.forEach { SmallTag(it) }
  }
}

@Composable
private fun RemoveContinueButton(onRemove: () -> Unit) {
  val platform = LocalPlatformActions.current
  DetailButton(
    text = tr("Remover de Continuar assistindo"),
    icon = Icons.Outlined.Close,
    primary = false,
    onClick = remember(onRemove, platform) {
      {
        // Removal runs before the confirmation message. The lambda stays the same until onRemove
        // or platform changes.
        onRemove()
        platform.showMessage(tr("Removido de Continuar assistindo."))
      }
    },
  )
}

@Composable
private fun rememberTrailerOpener(): (String) -> Unit {
  val uri = LocalUriHandler.current
  // The opener is rebuilt only when the URI handler changes. Any exception from openUri is
  // dropped, so a failed open shows nothing.
  return remember(uri) {
    { id ->
      try { uri.openUri("https://www.youtube.com/watch?v=$id") } catch (_: Exception) {}
    }
  }
}
