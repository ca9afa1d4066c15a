package com.valtavia.app.ui.vertical

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.valtavia.app.data.WatchProgress

class HomeTabItemContent(
    private val items: List<Any?>,
    private val onResume: (WatchProgress) -> Unit,
    private val removing: MutableState<WatchProgress?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, it: Int) {
        // Every item must be a WatchProgress, or this cast throws. Marking for removal only
        // records the entry here.
        val p = items.get(it) as WatchProgress
        // First callback marks the entry for removal, second resumes playback.
        ContinueCard(p, { removing.value = p }, { onResume(p) })
    }
}
