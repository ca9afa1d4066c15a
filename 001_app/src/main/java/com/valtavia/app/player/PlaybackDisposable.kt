package com.valtavia.app.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.valtavia.app.data.WatchProgressStore

private class PlaybackDisposable(
    private val progressStore: WatchProgressStore,
    private val player: PlayerEngine,
    private val currentPlayable: State<Playable>,
) : DisposableEffectResult {
    override fun dispose() {
        PlayerTestHooks.endStream = null
        PlayerTestHooks.describe = null
        // Progress is saved and flushed before release. The listener is detached first so release
        // cannot call back into the screen.
        saveProgress(player, progressStore, currentPlayable)
        progressStore.flush()
        player.listener = null
        player.release()
    }
}
