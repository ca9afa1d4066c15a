package com.valtavia.app.ui

// Fast polling is wanted while on the setup screen or while something is still waiting.
internal class SitePollingCondition {
    /**
     * A negative waiting count is treated as nothing waiting.
     */
    suspend operator fun invoke(setup: Boolean, waiting: Int): Boolean =
        setup || waiting > 0
}
