/*
 * Renders one lazy-list entry by casting the item at index to WatchProgress and passing it to
 * ContinueCard, whose callbacks set the shared removal state or call onResume.
 */
package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valtavia.app.data.WatchProgress

class HHomeContinueItem(
  private val items: List<Any?>,
  private val onResume: (WatchProgress) -> Unit,
  private val removingByKey: MutableState<Boolean>,
  private val removing: MutableState<WatchProgress?>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Any item that is not a WatchProgress, null included, makes this cast throw.
    val p = items[index] as WatchProgress
    ContinueCard(
      p,
      { isKey ->
        // Remember how removal was requested, then mark this entry as pending removal.
        removingByKey.value = isKey
        removing.value = p
      },
      { onResume.invoke(p) },
    )
  }
}
