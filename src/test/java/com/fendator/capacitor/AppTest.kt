/*
 * Checks what the app sets up at start. Cookies are accepted and the app's HTTP client sends the
 * web view's cookies, and the config supplies the app id. The status bar height and density are
 * measured, and the bottom window inset becomes padding. The web view gets the offline client, the
 * chrome client and an image loader with SVG and GIF decoders, and coming back replaces that
 * loader.
 */
package com.fendator.capacitor

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.offline.OfflineWebViewClient
import chrome.WebChromeClientImpl
import coil.Coil
import coil.decode.GifDecoder
import coil.decode.SvgDecoder
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.system.FendatorSystem
import common.ConfigLoader
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import push.PushService
import start.AppHost
import start.RecordingWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppTest {
    @Test
    fun appReadsItsConfigAndSendsTheWebViewsCookies() {
        val host = AppHost()
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertEquals("com.fendator.capacitor", ConfigLoader.appId)
        // The push service's installation must be reachable once the app has started.
        PushService.installation()
        MockWebServer().use { server ->
            server.enqueue(MockResponse())
            val url = server.url("/api").toString()
            CookieManager.getInstance().setCookie(url, "session=abc")
            (host.app as App).httpClient.newCall(Request.Builder().url(url).build()).execute().close()
            // A cookie set in the web view's CookieManager for the server's URL must arrive in the
            // Cookie header of a request made with App's httpClient.
            assertEquals("session=abc", server.takeRequest().getHeader("Cookie"))
        }
    }

    /**
     * The xxhdpi qualifier gives a density of 3, and the test expects a measured status bar height
     * of 24 at that density.
     */
    @Test
    @Config(qualifiers = "xxhdpi")
    fun mainActivityMeasuresTheStatusBarAndPadsTheBottomInset() {
        val host = AppHost()
        // Lets 20 ms of main-thread and background work run before the measured values are read.
        host.pass(20)
        assertEquals(24 to 3f, FendatorSystem.statusBarHeight to FendatorSystem.screenDensity)
        // The first child of the content view is the container that receives the insets.
        val container = (host.activity.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
        val insets = WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(0, 0, 0, 48)).build()
        ViewCompat.dispatchApplyWindowInsets(container, insets)
        // A bottom inset of 48 becomes a bottom padding of 48.
        assertEquals(48, container.paddingBottom)
        // statusBarHeight is static and outlives this test, so it is reset to null.
        FendatorSystem.statusBarHeight = null
    }

    @Test
    fun mainActivitySetsUpTheWebViewAndImageLoader() {
        val host = AppHost()
        assertTrue(host.bridge.webViewClient is OfflineWebViewClient)
        assertTrue(shadowOf(host.webView).webChromeClient is WebChromeClientImpl)
        val loader = Coil.imageLoader(host.app)
        val decoders = loader.components.decoderFactories.map { it.javaClass }
        assertTrue(decoders.containsAll(listOf(SvgDecoder.Factory::class.java, GifDecoder.Factory::class.java)))
        // Pausing, stopping, restarting and resuming the activity must leave Coil with a new image
        // loader.
        host.comeBack(null)
        assertNotSame(loader, Coil.imageLoader(host.app))
    }
}
