package com.valtavia.app.ui.components

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs

/**
 * Turns a mouse click-drag into horizontal scrolling of [state].
 *
 * Only mouse presses are handled; touch and pen gestures are ignored here.
 * Movement is watched on [PointerEventPass.Initial]; once the accumulated
 * horizontal movement exceeds the touch slop, the changes are consumed and fed
 * to [ScrollableState.dispatchRawDelta]. A press that never passes the slop is
 * left unconsumed, so it stays a click.
 */
fun Modifier.mouseDragScroll(state: ScrollableState): Modifier = pointerInput(state) {
    awaitEachGesture {
        // The Initial pass and requireUnconsumed = false let this see the press even when a child
        // consumes it.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        if (down.type != PointerType.Mouse) return@awaitEachGesture

        var dragging = false
        var accumulated = 0f
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // If the tracked pointer is missing from an event, the gesture ends.
            val change = event.changes.find { it.id == down.id } ?: return@awaitEachGesture
            if (!change.pressed) {
                // The release is consumed only after a drag, so children don't take it as a click.
                if (dragging) change.consume()
                return@awaitEachGesture
            }
            val dx = change.positionChange().x
            accumulated += dx
            // The slop is measured on summed movement. With slop 8 and moves of 5 and 5, dragging
            // starts on the second event and only that 5 is scrolled.
            if (!dragging && abs(accumulated) > viewConfiguration.touchSlop) dragging = true
            if (dragging) {
                change.consume()
                // Drag right => content moves right => view shows the content to
                // the left, so scroll value decreases (hence the negation).
                state.dispatchRawDelta(-dx)
            }
        }
    }
}
