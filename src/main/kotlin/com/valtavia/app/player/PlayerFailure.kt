package com.valtavia.app.player

/** What went wrong, in the user's terms. */
enum class PlayerFailure {
    /** The server refused the stream. */
    ServerRefused,

    /** The connection to the server failed. */
    Network,

    /** The video was not found on the server. */
    NotFound,

    /** The device cannot play the video's format. */
    UnsupportedFormat,

    /** The container sent by the server was not recognised. */
    UnknownContainer,

    /** The engine's video component is missing. */
    MissingComponent,

    /** Anything else. */
    Other,
}
