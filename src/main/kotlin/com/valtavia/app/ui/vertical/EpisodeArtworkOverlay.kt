/*
 * Overlays episode artwork with a minutes tag at bottom-right and, given progress, a full-width
 * bar along the bottom.
 */
package com.valtavia.app.ui.vertical

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.i18n.tr
import com.valtavia.core.catalog.Episode

@Composable
internal fun BoxScope.EpisodeArtworkOverlay(episode: Episode, progress: WatchProgress?) {
    // Integer division floors: 150 seconds shows 2 min, and a null duration shows no tag.
    episode.durationSeconds?.let { sec -> SmallTag(tr("{0} min", sec / 60), Modifier.align(Alignment.BottomEnd).padding(6.dp)) }
    // Finished episodes fill the bar regardless of fraction.
    if (progress != null) ThinProgress(if (progress.finished) 1f else progress.fraction, Modifier.align(Alignment.BottomCenter).fillMaxWidth())
}
