package com.valtavia.app.player

import com.valtavia.core.catalog.Episode

/**
 * Click handler bound to one episode; PlayerScreenSidePanelItem remembers one per handler and episode.
 */
internal class SelectEpisodeAction(
    private val onSelectEpisode: (Episode) -> Unit,
    private val episode: Episode,
) : () -> Unit {
    override fun invoke() = onSelectEpisode(episode)
}
