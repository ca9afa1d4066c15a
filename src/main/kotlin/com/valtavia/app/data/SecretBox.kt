package com.valtavia.app.data

/** Encrypts/decrypts the small secrets we persist. */
interface SecretBox {
    fun encrypt(plain: String): String
    /**
     * Result is nullable, so callers must handle a missing plain value.
     */
    fun decrypt(encoded: String): String?
}
