package app.offline

import okhttp3.OkHttpClient

/**
 * Resources of stored HTML kept on the device, optionally encrypted, under local URLs that the
 * web view asks for.
 */
interface OfflineCache {
    fun isCached(url: String): Boolean

    fun toOfflineKey(url: String): String

    fun delete(key: String)

    fun isOfflineUrl(url: String): Boolean

    fun readDecryptedBytes(url: String): ByteArray?

    fun getPath(url: String): String

    fun isEncrypted(url: String): Boolean

    suspend fun downloadResources(
        key: String,
        html: String,
        encrypted: Boolean,
        force: Boolean,
        client: OkHttpClient,
    ): String
}
