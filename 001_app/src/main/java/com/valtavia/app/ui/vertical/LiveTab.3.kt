package com.valtavia.app.ui.vertical

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.FpSearchField
import com.valtavia.app.ui.theme.FpColors

@Composable
private fun SearchIconButton(onClick: () -> Unit) {
  Surface(
    onClick = onClick,
    shape = CircleShape,
    color = FpColors.surface,
    border = BorderStroke(1.dp, FpColors.border),
    modifier = Modifier.size(40.dp)
  ) {
    Icon(
      Icons.Default.Search,
      contentDescription = null,
      tint = FpColors.textPrimary,
      modifier = Modifier.padding(10.dp).size(20.dp)
    )
  }
}

/** Barra de búsqueda de canales. */
@Composable
private fun ChannelSearchBar(
  query: String,
  onQuery: (String) -> Unit,
  onClose: () -> Unit
) {
  // Remembered so the same requester stays attached across recompositions; a new one each time
  // would be attached to nothing.
  val focus = remember { FocusRequester() }
  val keyboard = LocalSoftwareKeyboardController.current

  Row(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    FpSearchField(
      query = query,
      onQueryChange = onQuery,
      placeholder = tr("Buscar canal"),
      modifier = Modifier.weight(1f).focusRequester(focus)
    )
    TextButton(onClick = onClose) { Text(tr("Cerrar")) }
  }

  // Focus the field and open the keyboard once the bar appears.
  LaunchedEffect(Unit) {
    // requestFocus throws if the requester is not yet attached to a node; runCatching keeps that
    // from crashing, and the keyboard is still asked to show.
    runCatching { focus.requestFocus() }
    // The controller can be null where no software keyboard is available, in which case nothing is
    // shown.
    keyboard?.show()
  }
}

// Reads the current category id from its state holder.
private fun liveTabCategoryId(categoryIdDelegate: MutableState<String>): String {
  val categoryId by categoryIdDelegate
  return categoryId
}
