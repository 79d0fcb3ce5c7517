/*
 * Intercepts WebView requests. URLs that the offline cache reports as stored encrypted files are
 * answered with their decrypted bytes. Other requests go to the bridge's client, except PDF links,
 * which are opened in the document viewer. The cache, classifier and viewer are built lazily from
 * the bridge.
 */
package app.offline

import android.util.Xml
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient
import com.fendator.capacitor.plugin.documentViewer.DocumentViewer
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection
import links.DefaultLinkClassifier
import links.LinkClassifier
import links.LinkType
import threading.MainThread

class OfflineWebViewClient(
    private val bridge: Bridge,
) : BridgeWebViewClient(bridge) {

    private val offlineCache: OfflineCache by lazy {
        OfflineResourceCache.create(bridge)
    }

    private val linkClassifier: LinkClassifier by lazy {
        DefaultLinkClassifier.create(bridge)
    }

    private val viewer: DocumentViewer by lazy {
        DocumentViewer.create(bridge)
    }

    /**
     * The file name is tried first, and the stream is sniffed only when the name gives no type.
     */
    private fun guessMimeType(fileName: String?, stream: InputStream): String? = try {
        URLConnection.guessContentTypeFromName(fileName)
            ?: URLConnection.guessContentTypeFromStream(stream)
    } catch (e: Exception) {
        null
    }

    private fun checkAvailability(stream: InputStream): StatusCode = try {
        if (stream.available() == -1) StatusCode.NOT_FOUND else StatusCode.OK
    } catch (e: IOException) {
        StatusCode.INTERNAL_SERVER_ERROR
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        val url = request?.url?.toString() ?: return super.shouldInterceptRequest(view, request)

        if (!offlineCache.isCached(url)) {
            return when (linkClassifier.classify(url, null)) {
                is LinkType.Document.Pdf -> null.apply {
                    MainThread.post { viewer.open(url, true, true, "application/pdf") }
                }
                else -> super.shouldInterceptRequest(view, request)
            }
        }

        val key = offlineCache.toOfflineKey(url)
        // A missing file, a path outside the offline folder or a failed decryption gives null, so
        // the bridge's default handling takes over.
        val bytes = offlineCache.readDecryptedBytes(key)
            ?: return super.shouldInterceptRequest(view, request)

        // use closes the stream when the block returns, but closing a ByteArrayInputStream has no
        // effect, so the response can still read it.
        return ByteArrayInputStream(bytes).use { stream ->
            val mime = guessMimeType(request.url?.path, stream)
            val encoding = Xml.Encoding.UTF_8.toString()
            val status = checkAvailability(stream)
            val headers = mapOf("Cache-Control" to "no-cache")

            WebResourceResponse(mime, encoding, status.code, status.reason, headers, stream)
        }
    }

    private enum class StatusCode(
        val code: Int,
        val reason: String,
    ) {
        OK(200, "OK"),
        NOT_FOUND(404, "Not Found"),
        INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
    }
}
