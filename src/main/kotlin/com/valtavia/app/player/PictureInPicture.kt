package com.valtavia.app.player

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

/** True while the app is drawn inside the Picture-in-Picture window. */
val LocalPictureInPicture = compositionLocalOf { false }

/** The handles the full player registers so the PiP window can drive playback. */
val LocalPipControls = staticCompositionLocalOf<PipControls?> { null }
