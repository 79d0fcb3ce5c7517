/*
 * Tests the key-value store's offline option. Images linked from an HTML value are downloaded into
 * files under offline_resources/<key>, encrypted when asked, and their links are rewritten to
 * local file URLs. The web view client serves those files back decrypted. PDF links open through a
 * chooser, and entries keep their creation time and expire.
 */
package app.offline

import android.content.Intent
import java.io.File
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.AppHost
import start.RecordingWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class OfflineTest {
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
    private val gif = "GIF89a-image".toByteArray()
    private lateinit var server: MockWebServer
    private lateinit var host: AppHost

    @Before
    fun start() {
        // Only these three paths exist, so the page's /gone.png link gets a 404.
        server = LocalHttps.serve(mapOf("/a.png" to png, "/b.gif" to gif, "/doc.pdf" to "%PDF-1.4".toByteArray()))
        // Each test gets a freshly started app, so the stored files and entries of one test are
        // not seen by the next.
        host = AppHost()
    }

    @After
    fun stop() = server.shutdown()

    private fun url(path: String) = server.url(path).toString()

    private fun kv(method: String, options: JSONObject) = host.call("FendatorKVStore", method, options)

    /**
     * The images use double and single quotes, so both forms must be rewritten, while the anchor's
     * link must stay unchanged.
     */
    private fun html() = """<img src="${url("/a.png")}"><img src='${url("/b.gif")}'><a href="${url("/gone.png")}">x</a>"""

    /**
     * Returns the value that the set call answers with, which is the rewritten HTML.
     */
    private fun setOffline(key: String, encrypted: Boolean) = kv(
        "set", JSONObject().put("key", key).put("value", html()).put("offline", true).put("encrypted", encrypted),
    ).getJSONObject("data").getString("value")

    @Test
    fun storesLinkedResourcesEncryptedAndRewritesTheLinks() {
        val value = setOffline("page", encrypted = true)
        val folder = File(host.app.filesDir, "offline_resources/page")
        // Sorting by extension puts gif first and png second, so files[1] is the PNG.
        val files = folder.listFiles()!!.sortedBy { it.extension }
        assertEquals(listOf("gif", "png"), files.map { it.extension })
        assertTrue(files.all { it.name.endsWith("_encrypted." + it.extension) })
        // The bytes on disk differ from the downloaded PNG, so they were not stored as is.
        assertFalse(files[1].readBytes().contentEquals(png))
        // This is the bridge's local URL followed by Capacitor's file marker, as
        // OfflineUrls.prefix builds it.
        val prefix = "https://localhost/_capacitor_file_"
        // Each image link becomes the prefix plus the file's absolute path, while the anchor keeps
        // its server URL.
        assertEquals("""<img src="$prefix${files[1].absolutePath}"><img src='$prefix${files[0].absolutePath}'><a href="${url("/gone.png")}">x</a>""", value)
        assertEquals(value, kv("get", JSONObject().put("key", "page")).getJSONObject("data").getString("value"))
        kv("remove", JSONObject().put("key", "page"))
        // Removing the key also deletes its resource folder.
        assertFalse(folder.exists())
    }

    @Test
    fun servesCachedEncryptedFilesDecrypted() {
        // The first double-quoted src is the PNG link.
        val link = Regex("src=\"([^\"]+)\"").find(setOffline("page", encrypted = true))!!.groupValues[1]
        val response = host.request(link)!!
        assertEquals(200 to "image/png", response.statusCode to response.mimeType)
        assertEquals(mapOf("Cache-Control" to "no-cache"), response.responseHeaders)
        assertArrayEquals(png, response.data.readBytes())
        val plain = Regex("src=\"([^\"]+)\"").find(setOffline("plain", encrypted = false))!!.groupValues[1]
        assertArrayEquals(png, host.request(plain)!!.data.readBytes())
        // A local link whose file does not exist gets a 404 response rather than a null that would
        // pass it on.
        val missing = host.request(link.replace("_encrypted", "_missing_encrypted"))
        assertEquals(404, missing!!.statusCode)
    }

    @Test
    fun pdfLinksOpenInTheDocumentViewer() {
        // A null response means the request is passed on; the PDF is opened through a started
        // activity instead.
        assertNull(host.request(url("/doc.pdf")))
        // The download and the activity start can take several settle rounds, so this tries up to
        // 50 more.
        repeat(50) { if (host.started.isEmpty()) host.settle() }
        val chooser = host.started.single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        assertEquals("content", view.data!!.scheme)
        // Reading the content URI gives back the bytes the server sent.
        assertEquals("%PDF-1.4", host.app.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }

    @Test
    fun keyValueStoreKeepsEntriesUntilTheyExpire() {
        fun JSONObject.error() = getJSONObject("error").getString("message")
        // A call with no key is answered with an error, not with data.
        assertEquals("`key` not provided", kv("get", JSONObject()).error())
        kv("set", JSONObject().put("key", "k").put("value", "one"))
        val first = kv("getMetadata", JSONObject().put("key", "k")).getJSONObject("data")
        // The short sleep gives the second write a chance to get a different updatedAt.
        Thread.sleep(5)
        kv("set", JSONObject().put("key", "k").put("value", "two"))
        val second = kv("getMetadata", JSONObject().put("key", "k")).getJSONObject("data")
        // Overwriting a key keeps its createdAt and changes only updatedAt.
        assertEquals(first.getLong("createdAt"), second.getLong("createdAt"))
        assertNotEquals(first.getLong("updatedAt"), second.getLong("updatedAt"))
        assertEquals("two", kv("get", JSONObject().put("key", "k")).getJSONObject("data").getString("value"))
        // The expiry is one second in the past, so the entry counts as expired when it is stored.
        kv("set", JSONObject().put("key", "old").put("value", "v").put("expiresAt", System.currentTimeMillis() - 1000))
        assertEquals("No entry found for key: old", kv("getMetadata", JSONObject().put("key", "old")).error())
        // A get on an expired or removed key succeeds but has no value field.
        assertFalse(kv("get", JSONObject().put("key", "old")).getJSONObject("data").has("value"))
        kv("remove", JSONObject().put("key", "k"))
        assertFalse(kv("get", JSONObject().put("key", "k")).getJSONObject("data").has("value"))
    }
}
