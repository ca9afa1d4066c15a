package com.valtavia.app.ui.vertical

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/** Empty background content lambdas used by the vertical home screen. */
internal object VerticalHomeSingletons {

    /**
     * Each lambda draws nothing, filling a non-null BoxScope content slot where no background is
     * wanted.
     */
    internal val `lambda$-452730322`: (@Composable BoxScope.() -> Unit) =
        { }

    internal val `lambda$1233169613`: (@Composable BoxScope.() -> Unit) =
        { }

    internal val `lambda$-1375897748`: (@Composable BoxScope.() -> Unit) =
        { }

}
