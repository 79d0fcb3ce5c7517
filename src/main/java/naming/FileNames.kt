package naming

import crypto.SignatureHasher

object FileNames {
    /**
     * A file name stem that stands for the URL alone: the hex SHA-256 of the URL.
     */
    fun fromUrl(url: String): String = SignatureHasher.fingerprint(url.toByteArray(), "")
}
