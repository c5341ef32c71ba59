package pl.priviza.core

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-256-GCM under a non-exportable Android Keystore key, as LegalCompliance.PRIVACY_SUMMARY
 * promises for local data. A sealed file is the 12-byte IV followed by ciphertext and tag; the
 * alias is authenticated too, so a file cannot be moved to another store.
 */
internal class KeystoreCipher(private val alias: String) {
    private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun key(): SecretKey {
        (store().getKey(alias, null) as SecretKey?)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    fun seal(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(alias.toByteArray())
        val iv = cipher.iv
        require(iv.size == 12)
        return iv + cipher.doFinal(plain)
    }

    /**
     * A wrong key or altered bytes throw, and no plaintext is returned.
     */
    fun open(sealed: ByteArray): ByteArray {
        require(sealed.size > 28)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, sealed, 0, 12))
        cipher.updateAAD(alias.toByteArray())
        return cipher.doFinal(sealed, 12, sealed.size - 12)
    }

    /** Null when the file does not exist. */
    fun read(file: File): ByteArray? = if (file.isFile) open(file.readBytes()) else null

    /**
     * Writes a temporary file and renames it over the target, so a failed write leaves the old
     * content readable. The plaintext array is zeroed afterwards.
     */
    fun write(file: File, plain: ByteArray) {
        try {
            file.parentFile?.mkdirs()
            val temporary = File(file.path + ".tmp")
            temporary.writeBytes(seal(plain))
            if (!temporary.renameTo(file)) {
                temporary.delete()
                throw java.io.IOException("Nie można zapisać ${file.name}")
            }
        } finally {
            plain.fill(0)
        }
    }

    /** Forgets the key, so files sealed with it can no longer be opened. */
    fun deleteKey() {
        val keys = store()
        if (keys.containsAlias(alias)) keys.deleteEntry(alias)
    }
}
