package com.valtavia.app.platform

/**
 * Preferências locais pequenas. Leituras são diretas, sem suspend.
 */
interface LocalPrefs {
    /**
     * In FilePrefs, null means absent, and putting null removes the key.
     */
    fun getString(key: String): String?
    fun putString(key: String, value: String?)
}
