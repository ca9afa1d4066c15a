/*
 * Composition local for PlatformActions; reading it without a provider throws
 * IllegalStateException from the default factory.
 */
package com.valtavia.app.platform

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalPlatformActions: ProvidableCompositionLocal<PlatformActions> =
    staticCompositionLocalOf {
        error("PlatformActions não foi fornecido pela Activity ou pela janela do Windows.")
    }
