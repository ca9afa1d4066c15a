package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.app.data.SavedList
import com.valtavia.app.ui.AccountState

// Builds the lazy column of saved lists followed by the trailing add-list button.
private fun LazyListScope.buildListsColumn(
  lists: List<SavedList>,
  active: SavedList?,
  account: AccountState?,
  onActivate: (SavedList) -> Unit,
  manage: MutableState<Boolean>,
  onAddList: () -> Unit,
) {
  // Every key in this column must be unique, including against the fixed "add" key below, because
  // a lazy list throws on duplicate keys.
  items(lists.size, key = { listKey(lists, it) }) { i ->
    val l = lists[i]
    // The click lambda is remembered against the list, the active list and the callback, so a
    // change to the active list gives the row a new lambda rather than an old one.
    ListRow(
      list = l,
      inUse = l.id == active?.id,
      // Only the active list shows the account state.
      account = if (l.id == active?.id) account else null,
      onClick = remember(l, active, onActivate) {
        { onActivateList(l, active, onActivate, manage) }
      },
      onOptions = remember(l) { { openListOptions(l, manage) } },
    )
  }
  // The add button always comes after all saved lists.
  item(key = "add") {
    HFocusable(
      onClick = onAddList,
      modifier = Modifier.fillMaxWidth().height(80.dp),
      shape = RoundedCornerShape(20.dp),
      color = Color.Transparent,
    ) {
      Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The icon has no content description because the text beside it already names the action.
        Icon(
          Icons.Filled.Add,
          contentDescription = null,
          tint = HTokens.accent,
          modifier = Modifier.size(28.dp),
        )
        Spacer(Modifier.width(16.dp))
        Text(
          "Add a Gallery or import a playlist",
          color = HTokens.textPrimary,
          fontSize = 18.sp,
        )
      }
    }
  }
}
