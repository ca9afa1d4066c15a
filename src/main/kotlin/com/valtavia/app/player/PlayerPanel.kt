/*
 * Closed set of side panels the player can show; only Tracks carries data, the track kind it
 * lists.
 */
package com.valtavia.app.player

internal sealed interface PlayerPanel {
    data object Episodes : PlayerPanel
    data object Scale : PlayerPanel
    data class Tracks(val kind: TrackKind) : PlayerPanel
}
