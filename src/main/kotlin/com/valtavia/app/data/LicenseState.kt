package com.valtavia.app.data

import com.valtavia.core.partner.AccessInfo

/**
 * Resolución de la licencia del dispositivo.
 */
sealed interface LicenseState {
    /**
     * An open license may carry no info. Locked always has it.
     */
    data class Open(val info: AccessInfo?) : LicenseState
    data class Locked(val info: AccessInfo) : LicenseState
}
