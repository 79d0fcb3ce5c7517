/*
 * Gives tests an HTTPS server on localhost that JVM clients accept. One certificate for localhost
 * is made once, saved into a temporary PKCS12 trust store, and the JVM's default trust settings
 * are pointed at that store. Every server that serve starts presents that same certificate.
 */
package app.offline

import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/** An https server on this machine whose certificate the JVM trusts. */
object LocalHttps {
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

    /**
     * The JVM reads these properties when it first builds its default SSL context, so this must
     * run before any HTTPS client in the process connects.
     */
    init {
        val store = File.createTempFile("trust", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null)
            setCertificateEntry("local", certificate.certificate)
            store.outputStream().use { store(it, "secret".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
    }

    /** Serves each path's bytes; anything else is 404. */
    fun serve(files: Map<String, ByteArray>) = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        dispatcher = object : Dispatcher() {
            // The lookup uses the request path exactly, so a path missing from the map, such as
            // /gone.png, gets 404.
            override fun dispatch(request: RecordedRequest) =
                files[request.path]?.let { MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
        }
        // The server starts before it is returned, so server.url gives a usable address at once.
        start()
    }
}
