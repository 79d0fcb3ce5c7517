/*
 * Keeps downloaded resources in an offline_resources folder and maps between offline URLs and file
 * paths. downloadResources scrapes a page's links, downloads or reuses each file, optionally
 * encrypts it, and rewrites the link to the offline prefix plus the stored absolute path. isCached
 * and isEncrypted recognise stored files by their _encrypted suffix. readDecryptedBytes reads such
 * a file back, refuses paths outside the folder and decrypts the bytes.
 */
package app.offline

import com.getcapacitor.Bridge
import crypto.Encryptor
import download.Downloader
import files.DefaultFileCreator
import files.FileCreator
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import naming.FileNames
import okhttp3.OkHttpClient
import result.Outcome
import urls.OfflineUrls

internal class OfflineResourceCache(
    private val filesDir: File,
    private val fileCreator: FileCreator,
    private val offlineUrlPrefix: String,
    private val resourceUrlScraper: ResourceUrlScraper = HtmlResourceScraper(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : OfflineCache {

    companion object {
        /**
         * Takes the files directory and the offline URL prefix from the bridge; the scraper and
         * dispatcher keep their defaults.
         */
        fun create(
            bridge: Bridge,
            fileCreator: FileCreator = DefaultFileCreator(),
        ): OfflineCache = OfflineResourceCache(
            filesDir = bridge.activity.filesDir,
            fileCreator = fileCreator,
            offlineUrlPrefix = OfflineUrls.prefix(bridge),
        )
    }

    private val encryptor: Encryptor by lazy { Encryptor.getInstance() }
    private val offlineDir: File by lazy {
        fileCreator.child(filesDir, "offline_resources")
    }
    private val encryptedNamePattern: Regex by lazy {
        // Needs at least one slash before a last segment ending in _encrypted plus an extension,
        // e.g. /d/img_encrypted.png matches but img_encrypted.png alone does not.
        Regex("^.+/([^/]+)_encrypted\\.[^.]+$")
    }

    private fun resolveOfflineFile(name: String) =
        fileCreator.child(offlineDir, name)

    /**
     * Canonical paths resolve relative segments before the prefix check, and the folder itself
     * does not count as inside.
     */
    private fun isInsideOfflineDir(file: File): Boolean {
        val base = offlineDir.canonicalFile
        val target = file.canonicalFile
        return target != base && target.toPath().startsWith(base.toPath())
    }

    // Only encrypted files inside the offline folder are served from the cache.
    override fun isCached(url: String): Boolean =
        isOfflineUrl(url) && encryptedNamePattern.containsMatchIn(toOfflineKey(url))

    /**
     * If the prefix is absent, substringAfter returns the whole URL unchanged.
     */
    override fun toOfflineKey(url: String): String =
        url.substringAfter(offlineUrlPrefix)

    override fun getPath(url: String): String = toOfflineKey(url)

    override fun isEncrypted(url: String): Boolean = encryptedNamePattern.containsMatchIn(toOfflineKey(url))

    override fun delete(key: String) {
        resolveOfflineFile(key).deleteRecursively()
    }

    override fun isOfflineUrl(url: String): Boolean =
        url.startsWith(offlineUrlPrefix) && url.contains("offline_resources")

    override fun readDecryptedBytes(url: String): ByteArray? { return try {
        val source = fileCreator.fromPath(url)
        if (!isInsideOfflineDir(source)) return null
        val raw = source.readBytes()
        // runBlocking waits on the suspending decrypt; any failure, including a read error, yields
        // null.
        when (val outcome = runBlocking { encryptor.decrypt(raw) }) {
            is Outcome.Success -> outcome.value
            is Outcome.Failure -> null
        }
    } catch (e: Exception) {
        null
    } }

    // Stores every supported resource of the HTML locally and points its links to the stored files.
    override suspend fun downloadResources(
        key: String,
        html: String,
        encrypted: Boolean,
        force: Boolean,
        client: OkHttpClient
    ): String = withContext(ioDispatcher) {
        val urls = resourceUrlScraper.extractResourceUrls(html)
        if (urls.isEmpty()) return@withContext html

        var result = html
        val folder = resolveOfflineFile(key)

        urls.forEach { url ->
            val suffix = if (encrypted) "_encrypted" else ""
            // E.g. an encrypted link to .../photo.PNG is stored as the FileNames.fromUrl result
            // plus _encrypted.png, because the extension is lowercased.
            val fileName = "${FileNames.fromUrl(url)}$suffix.${ResourceUrlScraper.UrlHelper.getFileExtension(url)}"
            val dest = fileCreator.child(folder, fileName)

            val file: File = when {
                // An existing file is reused unless force is set, so no download happens.
                !force && dest.exists() -> dest
                else -> {
                    // A failed download, encryption or write skips only this URL, leaving its link
                    // unchanged in the result.
                    val bytes = Downloader.download(url, client)?.bytes ?: return@forEach
                    val processed = when (encrypted) {
                        true -> when (val outcome = encryptor.encrypt(bytes)) {
                            is Outcome.Success -> outcome.value
                            is Outcome.Failure -> return@forEach
                        }
                        false -> bytes
                    }
                    try {
                        fileCreator.write(processed, folder, fileName)
                    } catch (e: Exception) {
                        return@forEach
                    }
                }
            }
            // Every occurrence of the URL is replaced; toOfflineKey later strips the prefix back
            // off to get the path.
            result = result.replace(url, offlineUrlPrefix + file.absolutePath)
        }
        result
    }

}
