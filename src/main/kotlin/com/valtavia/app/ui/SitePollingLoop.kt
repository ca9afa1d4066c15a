package com.valtavia.app.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class SitePollingLoop(
    private val lastCheck: Ref.LongRef,
    private val model: AppViewModel
) {
    suspend operator fun invoke(setup: Boolean) {
        // 8 seconds while setting up, otherwise 10 minutes
        val interval = if (setup) 8_000L else 600_000L
        // Never returns; only cancellation of the coroutine ends it.
        while (true) {
            val now = System.currentTimeMillis()
            // The wait counts from the last check, so a recent sync is not repeated, and an
            // overdue one runs at once.
            val wait = (lastCheck.element + interval - now).coerceAtLeast(0L)
            delay(wait)
            // A sync that has started finishes (apply, message, acknowledgement) before a restart.
            withContext(NonCancellable) {
                model.syncFromSite()
                lastCheck.element = System.currentTimeMillis()
            }
        }
    }
}
