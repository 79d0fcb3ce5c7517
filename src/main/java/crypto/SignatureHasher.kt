package crypto

import java.security.MessageDigest

object SignatureHasher {
    /**
     * The SHA-256 of the bytes as hex pairs joined by the separator, e.g. "ab:01:…" for ":".
     */
    fun fingerprint(bytes: ByteArray, separator: String): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator) { "%02x".format(it) }
}
