/*
 * encrypt and decrypt wrap every exception in an Outcome instead of throwing. Both get their key
 * from key(), which loads the AndroidKeyStore and generates the AES key under the fixed alias only
 * when none exists, so all encryptions share one key. Ciphertext is laid out as the 12-byte IV
 * followed by the encrypted data with its 128-bit tag. decrypt splits it at that point.
 */
package crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import result.Outcome

/**
 * AES-GCM with a key kept in the Android Keystore. The IV is stored in front of the encrypted data.
 */
class Encryptor private constructor() {
    companion object {
        private const val KEY_STORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "fendator_offline_resources"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_SIZE = 12
        private const val TAG_BITS = 128

        private val shared by lazy { Encryptor() }

        fun getInstance(): Encryptor = shared
    }

    /**
     * Synchronized so two first calls cannot both generate a key under the alias.
     */
    @Synchronized
    private fun key(): SecretKey {
        val store = KeyStore.getInstance(KEY_STORE).apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE).run {
            init(spec)
            generateKey()
        }
    }

    suspend fun encrypt(bytes: ByteArray): Outcome<ByteArray> = outcome {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key()) }
        // The keystore chooses the IV on init; it is read back and put in front of the output.
        cipher.iv + cipher.doFinal(bytes)
    }

    suspend fun decrypt(bytes: ByteArray): Outcome<ByteArray> = outcome {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE))
        // Input shorter than 12 bytes makes the spec or doFinal throw, which outcome turns into a
        // Failure.
        cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE)
    }

    private inline fun outcome(block: () -> ByteArray): Outcome<ByteArray> =
        try {
            Outcome.Success(block())
        } catch (e: Exception) {
            Outcome.Failure(e)
        }
}
