package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valtavia.app.data.WatchProgress

class HHomeContinueItem(
  private val `$items`: List<Any?>,
  private val `$onResume`: (WatchProgress) -> Unit,
  private val `$removingByKey$delegate`: MutableState<Boolean>,
  private val `$removing$delegate`: MutableState<WatchProgress?>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(p1: LazyItemScope, p2: Int) {
    // The cast throws unless every item in the list is a WatchProgress.
    val p = `$items`[p2] as WatchProgress
    ContinueCard(
      p,
      { isKey ->
        // Remember how removal was requested, then mark this entry as pending removal.
        `$removingByKey$delegate`.value = isKey
        // Removal here only records state and deletes nothing itself.
        `$removing$delegate`.value = p
      },
      { `$onResume`.invoke(p) },
    )
  }
}
