/*
 * Mutable holder: an optional coroutine Job, two Boolean flags and a Long.
 */
package com.valtavia.app.ui.components

import kotlinx.coroutines.Job

/** Hold-vs-tap state. */
internal class HoldState {
    var job: Job? = null
    var fired = false
    var down = false
    var lastOk = 0L
}
