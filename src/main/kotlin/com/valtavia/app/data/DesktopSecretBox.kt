package com.valtavia.app.data

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Desktop [SecretBox] backed by AES-256-GCM. The symmetric key is generated on first use and kept in
 * [keyFile], restricted to its owner where the platform supports ACL permissions. It is not protected
 * by an OS credential store.
 */
class DesktopSecretBox(private val keyFile: File) : SecretBox {

    private val key: SecretKey by lazy { loadOrCreateKey() }

    override fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A fresh random IV per call; reusing an IV with the same GCM key breaks both secrecy and
        // authentication.
        val iv = ByteArray(GCM_IV_BYTES).also { SecureRandom().nextBytes(it) }
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        val c = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        // Output is Base64 of the 12-byte IV followed by ciphertext with its 16-byte tag, which
        // decrypt splits apart.
        return Base64.getEncoder().encodeToString(iv + c)
    }

    /**
     * Malformed Base64, input shorter than the IV, a changed key or a failed tag check all yield
     * null.
     */
    override fun decrypt(encoded: String): String? = runCatching {
        val all = Base64.getDecoder().decode(encoded)
        val iv = all.copyOfRange(0, GCM_IV_BYTES)
        val c = all.copyOfRange(GCM_IV_BYTES, all.size)
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        }.doFinal(c).toString(Charsets.UTF_8)
    }.getOrNull()

    private fun loadOrCreateKey(): SecretKey {
        // Reuse an existing key of the right size; otherwise discard it and generate a new one.
        if (keyFile.length() == KEY_BYTES.toLong()) {
            runCatching { keyFile.readBytes() }.getOrNull()
                ?.takeIf { it.size == KEY_BYTES }
                ?.let { return SecretKeySpec(it, "AES") }
            runCatching { keyFile.delete() }
        }

        keyFile.parentFile?.mkdirs()
        // A new key makes anything encrypted under the old one undecryptable.
        val fresh = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }
        keyFile.writeBytes(fresh)
        restrictToOwner(keyFile)
        return SecretKeySpec(fresh, "AES")
    }

    /** Best-effort owner-only restriction via a single-user ACL. */
    private fun restrictToOwner(file: File): Result<Unit> = runCatching {
        val path = file.toPath()
        val aclView = Files.getFileAttributeView(path, AclFileAttributeView::class.java)
        // File systems without an ACL view are left unrestricted.
        if (aclView != null) {
            val owner = aclView.owner
            val entry = AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(owner)
                .setPermissions(AclEntryPermission.entries.toSet())
                .build()
            // Replaces the whole ACL, dropping every other principal's entries.
            aclView.acl = listOf(entry)
        }
    }

    private companion object {
        const val KEY_BYTES = 32
        const val GCM_IV_BYTES = 12
        const val GCM_TAG_BITS = 128
    }
}
