package com.valtavia.app.ui

import com.valtavia.core.catalog.EpgEntry

/** Estado de la guía de programación (EPG). */
sealed interface EpgState {
    data object Loading : EpgState
    /**
     * fetchedAtMillis is in milliseconds, but entry times and nowSeconds are epoch seconds. If
     * entries overlap, current() returns the first on-air one in list order.
     */
    data class Ready(val entries: List<EpgEntry>, val fetchedAtMillis: Long) : EpgState {
        /** Programa en emisión en este instante, o null si ninguno lo está. */
        fun current(nowSeconds: Long = System.currentTimeMillis() / 1000): EpgEntry? =
            entries.firstOrNull { it.isOnAirAt(nowSeconds) }

        /** Programas que todavía no terminaron (en emisión + próximos). */
        fun upcoming(nowSeconds: Long = System.currentTimeMillis() / 1000): List<EpgEntry> =
            entries.filter { it.endEpochSeconds > nowSeconds }
    }
    data object Unavailable : EpgState
}
