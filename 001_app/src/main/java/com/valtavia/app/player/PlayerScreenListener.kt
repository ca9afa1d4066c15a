package com.valtavia.app.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.valtavia.app.data.AppPrefs
import com.valtavia.app.data.WatchProgressStore

import okhttp3.HttpUrl

private class PlayerScreenListener(
    private val reconnector: Reconnector,
    private val player: PlayerEngine,
    private val progressStore: WatchProgressStore,
    private val currentPlayable: State<Playable>,
    private val currentPrefs: State<AppPrefs>,
    private val nextCountdown: MutableState<Int>,
    private val controlsVisible: MutableState<Boolean>,
    private val lastInteraction: MutableLongState,
    private val currentUrls: State<List<HttpUrl>>,
    private val urlIndex: MutableIntState,
    private val errorMessage: MutableState<String?>,
) : PlayerEngine.Listener {
    /**
     * Only the switch to playing notifies the reconnector; any switch to not playing saves
     * progress.
     */
    override fun onPlayingChanged(playing: Boolean) {
        if (playing) reconnector.playing()
        if (!playing) saveProgress(player, progressStore, currentPlayable)
    }

    /**
     * An ended live stream goes through onError as a network failure, so it takes the reconnect
     * path instead of saving progress.
     */
    override fun onEnded() {
        if (currentPlayable.value.isLive) {
            onError(PlaybackError(PlayerFailure.Network))
            return
        }
        saveProgress(player, progressStore, currentPlayable, force = true)
        val hasNext = (currentPlayable.value as? Playable.SeriesEpisode)?.next != null
        // The countdown starts at 8 only when there is a next episode and auto-play is on;
        // otherwise the controls are shown.
        if (hasNext && currentPrefs.value.autoPlayNextEpisode) nextCountdown.value = 8
        else showControls(controlsVisible, lastInteraction)
    }

    override fun onError(error: PlaybackError) {
        // Reconnect is tried first, then the next URL. The error shows only after the last URL
        // fails; an empty list has lastIndex -1 and shows it at once.
        if (reconnect(reconnector, player, currentUrls, urlIndex, currentPlayable)) return
        if (urlIndex.intValue < currentUrls.value.lastIndex) urlIndex.intValue++
        else {
            errorMessage.value = error.message()
            showControls(controlsVisible, lastInteraction)
        }
    }
}
