/*
 * Turns player engine state into text for the player screen: a readable message for each failure
 * kind, a summary of the selected track, whether a track menu offers a real choice, and
 * clock-style times. The track helpers call trackOptions on each use, so they follow whatever the
 * engine reports at that moment.
 */
@file:JvmName("PlayerEngineKt")

package com.valtavia.app.player

import com.valtavia.app.i18n.tr

/** Words a person can act on, not ExoPlaybackException. */
fun PlaybackError.message(): String = when (failure) {
    PlayerFailure.ServerRefused ->
        tr("O servidor recusou este vídeo. Ele pode estar fora do ar ou o limite de conexões da lista foi atingido.")
    PlayerFailure.Network ->
        tr("Falha de conexão com o servidor. Verifique a internet e tente de novo.")
    PlayerFailure.NotFound ->
        tr("Este vídeo não foi encontrado no servidor.")
    PlayerFailure.UnsupportedFormat ->
        tr("Este aparelho não consegue reproduzir o formato deste vídeo.")
    PlayerFailure.UnknownContainer ->
        tr("O formato do vídeo enviado pelo servidor não foi reconhecido.")
    PlayerFailure.MissingComponent ->
        tr("O componente de vídeo do ValtaVia não foi encontrado. Reinstale o programa.")
    // This is the only message that shows the error code, printing "?" when the code is null.
    PlayerFailure.Other ->
        tr("Erro ao reproduzir ({0}).", code ?: "?")
}

fun PlayerEngine.trackSummary(kind: TrackKind): String? {
    val current = trackOptions(kind).firstOrNull { it.selected }
    return when (kind) {
        TrackKind.Quality -> when {
            // A selected quality with a null id counts as automatic, so it falls through to the
            // height-based label.
            current != null && current.id != null -> current.label
            videoHeight > 0 -> tr("Auto ({0}p)", videoHeight)
            else -> tr("Auto")
        }
        TrackKind.Subtitles, TrackKind.Audio -> current?.label
            ?: if (kind == TrackKind.Subtitles) tr("Desligadas") else tr("Padrão")
    }
}

fun PlayerEngine.hasChoices(kind: TrackKind): Boolean {
    val options = trackOptions(kind)
    return when (kind) {
        TrackKind.Quality -> options.size > 2
        TrackKind.Subtitles, TrackKind.Audio -> options.size > 1
    }
}

/** A playback time as "m:ss", or "h:mm:ss" from one hour up; negative times read as 0. */
fun formatTime(ms: Long): String {
    // Worked example: 3,725,000 ms gives 3725 s, so h=1, m=2, s=5 and "1:02:05"; 65,000 ms gives
    // "1:05".
    val total = ms.coerceAtLeast(0L) / 1000
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
