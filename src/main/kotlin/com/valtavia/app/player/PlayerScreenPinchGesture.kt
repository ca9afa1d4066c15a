/*
 * Follows one pointer gesture from the first touch until every finger lifts. The zoom factor
 * accumulates only while two or more pointers are pressed. On release, the total is mapped to a
 * VideoScale, which is stored per ScaleKind and hinted only when it differs from the current one.
 */
package com.valtavia.app.player

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

/**
 * Gesto de PINÇA de dois dedos: esticar vira "Preencher", beliscar volta para
 * "Ajustar". Só calibra com 2 dedos ou mais e só consome os movimentos desse gesto.
 */
suspend fun AwaitPointerEventScope.awaitPinchScale(
    scaleStore: VideoScaleStore,
    scaleKind: ScaleKind,
    scale: MutableState<VideoScale>,
    scaleHint: MutableState<String?>,
) {
    // requireUnconsumed false lets the gesture start even when another handler has already
    // consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    val zoom = object {
        var value = 1f
    }
    val gesture = object {
        var pinching: Boolean = false
    }
    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.count { it.pressed } >= 2) {
            gesture.pinching = true
            // The zoom is a running product, so events of 1.05 and 1.1 give 1.155, which is above
            // 1.12 and selects Fill. Totals between 0.9 and 1.12 change nothing.
            zoom.value *= event.calculateZoom()
            event.changes.forEach { c -> if (c.positionChanged()) c.consume() }
        }
        if (event.changes.all { !it.pressed }) break
    }
    if (gesture.pinching) {
        val target =
            when {
                zoom.value > 1.12f -> VideoScale.Fill
                zoom.value < 0.9f -> VideoScale.Fit
                else -> null
            }
        if (target != null && target != scale.value) {
            scale.value = target
            scaleStore.set(scaleKind, target)
            scaleHint.value = target.label
        }
    }
}
