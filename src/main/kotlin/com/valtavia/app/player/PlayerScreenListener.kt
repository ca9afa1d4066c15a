/*
 * Turns playback engine callbacks into updates of the Compose state holders passed to the
 * constructor. Pausing saves progress. A finished movie or episode is saved as watched, and then
 * either the next-episode countdown is set or the controls are shown. A live stream that ends is
 * handled as a network error. Errors first go to reconnect, then move urlIndex to the next
 * candidate URL, and only show a message once the list is used up.
 */
package com.valtavia.app.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valtavia.app.data.AppPrefs
import com.valtavia.app.data.WatchProgressStore
import okhttp3.HttpUrl

@Suppress("LongParameterList")
class PlayerScreenListener(
    private val reconnector: Reconnector,
    private val player: PlayerEngine,
    private val progressStore: WatchProgressStore,
    private val currentPlayable: State<Playable>,
    private val currentPrefs: State<AppPrefs>,
    private val nextCountdown: MutableState<Int?>,
    private val controlsVisible: MutableState<Boolean>,
    private val lastInteraction: MutableLongState,
    private val currentUrls: State<List<HttpUrl>>,
    private val urlIndex: MutableIntState,
    private val errorMessage: MutableState<String?>,
) : PlayerEngine.Listener {
    override fun onPlayingChanged(playing: Boolean) {
        if (playing) {
            reconnector.playing()
        }
        if (!playing) {
            saveProgress(player, progressStore, currentPlayable)
        }
    }

    override fun onEnded() {
        // Ao vivo não deveria terminar: trata o fim como falha de rede.
        if (currentPlayable.value.isLive) {
            onError(PlaybackError(PlayerFailure.Network))
            return
        }
        saveProgress(player, progressStore, currentPlayable, watched = true)
        val playable = currentPlayable.value
        val hasNext = (playable as? Playable.SeriesEpisode)?.next != null
        if (hasNext && currentPrefs.value.autoPlayNextEpisode) {
            // This is reached only for a SeriesEpisode whose next is non-null with auto-play
            // enabled, because live content has already returned above.
            nextCountdown.value = 8
        } else {
            showControls(controlsVisible, lastInteraction)
        }
    }

    override fun onError(error: PlaybackError) {
        // 1) Primeiro tenta reconectar.
        if (reconnect(reconnector, player, currentUrls, urlIndex, currentPlayable)) return
        // 2) Senão, tenta o próximo endereço candidato.
        if (urlIndex.intValue < currentUrls.value.lastIndex) {
            // This only changes state and does not restart playback here, so whatever observes
            // urlIndex must load the new URL. For example, with 3 URLs (lastIndex 2) starting at
            // index 0, two failures that reconnect does not absorb move the index to 1 and then 2,
            // and a third shows the error.
            urlIndex.intValue = urlIndex.intValue + 1
        } else {
            errorMessage.value = error.message()
            showControls(controlsVisible, lastInteraction)
        }
    }
}
