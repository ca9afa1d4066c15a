package com.valtavia.app.data

/** The two live stream formats a panel serves; [extension] ends the stream's URL. */
enum class LiveFormat(val extension: String) {
    Ts("ts"),
    Hls("m3u8"),
}
