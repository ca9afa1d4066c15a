/*
 * Cleanup for the player screen's disposable effect: it clears both test hooks, saves the current
 * playable's progress and flushes the store, then detaches the listener and releases the player.
 */
package com.valtavia.app.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.valtavia.app.data.WatchProgressStore

class PlayerScreenDisposable(
    private val progressStore: WatchProgressStore,
    private val player: PlayerEngine,
    private val currentPlayable: State<Playable>,
) : DisposableEffectResult {
    override fun dispose() {
        PlayerTestHooks.endStream = null
        PlayerTestHooks.describe = null
        // Runs while the player has not yet been released.
        saveProgress(player, progressStore, currentPlayable)
        progressStore.flush()
        player.listener = null
        player.release()
    }
}
