package start

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.media3.session.MediaSessionService
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.plugin.podcast.service.PodcastService
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import crypto.SignatureHasher
import java.security.cert.CertificateFactory
import java.time.Duration
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/**
 * Runs the app under Robolectric as its host would: App, then MainActivity up to resumed, after the
 * host's part that Robolectric lacks (the web view package, the Android Keystore, the media session
 * service binding). Then it acts as the web page and the user: messages to the bridge, new intents,
 * resumes, passing time and web view requests. Every script sent to the web view and every activity
 * started is printed by the start and kept for the tests.
 */
class AppHost(private val print: (String) -> Unit = {}) {
    val app = RuntimeEnvironment.getApplication()
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val bridge: Bridge get() = activity.bridge
    val webView: WebView get() = bridge.webView
    val started = mutableListOf<Intent>()
    private var printedScripts = 0
    private var nextCallbackId = 1000

    private companion object {
        var service: ServiceController<PodcastService>? = null

        /** The DER bytes of the certificate that the app is signed with (src/start/resources/start/signing.pem). */
        val CERTIFICATE: ByteArray = AppHost::class.java.getResourceAsStream("signing.pem")!!.use {
            CertificateFactory.getInstance("X.509").generateCertificate(it).encoded
        }
    }

    init {
        RecordingWebView.scripts.clear()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.0.0" })
        AndroidKeyStoreProvider.install()
        // Installed as a phone installs it: signed, with the start's certificate for the app's package.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(CERTIFICATE))) }
        // Media sessions are known process-wide: the service of an earlier run goes first.
        service?.destroy()
        val service = Robolectric.buildService(PodcastService::class.java).create().also { service = it }
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PodcastService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        settle()
    }

    /** Acts on one line of a start file. */
    fun act(line: JSONObject) {
        when (line.getString("type")) {
            "message" -> post(line)
            "intent" -> comeBack(Intent(Intent.ACTION_VIEW).apply {
                line.optString("data").ifEmpty { null }?.let { data = Uri.parse(it) }
                line.optJSONObject("extras")?.let { extras -> extras.keys().forEach { putExtra(it, extras.getString(it)) } }
            })
            "resume" -> comeBack(null)
            "wait" -> pass(line.getLong("ms"))
            "request" -> request(line.getString("url"))
            else -> throw IllegalArgumentException("Unknown line type: $line")
        }
    }

    /** Posts the page's message to the bridge's MessageHandler and waits for its answer, as the page would. */
    fun post(message: JSONObject) {
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(message.toString())
        settle()
        val callbackId = message.optString("callbackId")
        if (message.optString("methodName") != "addListener") repeat(100) { if (replies(callbackId).isEmpty()) settle() }
    }

    /** Posts a call of the plugin's method as the page does and returns its callback id. */
    private fun send(pluginId: String, methodName: String, options: JSONObject): String {
        val callbackId = (nextCallbackId++).toString()
        post(JSONObject().put("type", "message").put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options))
        return callbackId
    }

    /** Calls a plugin method as the page does and returns the reply for that call. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): JSONObject =
        replies(send(pluginId, methodName, options)).last()

    /** Adds a listener for the plugin's event and returns its callback id, which its events carry. */
    fun listen(pluginId: String, eventName: String): String =
        send(pluginId, "addListener", JSONObject().put("eventName", eventName))

    /** Every answer that reached the page for a callback id, in order. */
    fun replies(callbackId: String): List<JSONObject> = RecordingWebView.scripts.toList()
        .filter { it.startsWith("window.Capacitor.fromNative(") }
        .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }
        .filter { it.optString("callbackId") == callbackId }

    /** The activity leaves and comes back, with a new intent or with none. */
    fun comeBack(intent: Intent?) {
        controller.pause().stop()
        intent?.let { controller.newIntent(it) }
        controller.restart().resume()
        settle()
    }

    /** Lets the app's clocks pass, in steps that give each thread's due work its turn. */
    fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 10L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            idleBackground()
            left -= step
        }
        settle()
    }

    /** Asks the bridge's web view client for the URL as the web engine would, and prints the answer. */
    fun request(url: String) = bridge.webViewClient.shouldInterceptRequest(webView, get(url)).also { response ->
        if (response == null) {
            print("request $url: passed on")
        } else {
            val body = response.data?.readBytes() ?: ByteArray(0)
            response.data = body.inputStream()
            val sha = SignatureHasher.fingerprint(body, "")
            print("request $url: ${response.statusCode} ${response.mimeType} ${response.responseHeaders} ${body.size} bytes sha256=$sha")
        }
        settle()
    }

    private fun get(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun idleBackground() {
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }.forEach {
            runCatching { shadowOf(it).idle() }
        }
    }

    /** Runs the main thread's due work until the app has been quiet for a while. */
    fun settle() {
        var quiet = 0
        while (quiet < 10) {
            val before = RecordingWebView.scripts.size + started.size
            shadowOf(Looper.getMainLooper()).idle()
            idleBackground()
            shadowOf(Looper.getMainLooper()).idle()
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { started += it; print(describe(it)) }
            Thread.sleep(20)
            quiet = if (RecordingWebView.scripts.size + started.size == before) quiet + 1 else 0
        }
        val scripts = RecordingWebView.scripts.toList()
        scripts.drop(printedScripts).forEach { print("script: $it") }
        printedScripts = scripts.size
    }

    private fun describe(intent: Intent): String {
        val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { " (${describe(it)})" }.orEmpty()
        return "activity: action=${intent.action} data=${intent.data} type=${intent.type}$inner"
    }
}
