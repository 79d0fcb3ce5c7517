/*
 * Hosts the Capacitor bridge and sets up the native side around it. Plugins are registered before
 * super.onCreate. Each onStart attaches the chrome and offline web view clients (only the first
 * time), allows third-party cookies and adds a one-shot layout listener. That listener stores the
 * status bar height in dp and the screen density in FendatorSystem's static fields, then installs
 * bottom inset padding. Incoming intents reach the parse and tabs plugins either in onNewIntent or
 * in onResume, depending on two flags in the redirection preferences. The Coil image loader is
 * rebuilt on every resume.
 */
package com.fendator.capacitor

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.CookieManager
import androidx.core.view.ViewCompat
import chrome.WebChromeClientImpl
import coil.Coil
import coil.ComponentRegistry
import coil.decode.GifDecoder
import coil.decode.SvgDecoder
import coil.ImageLoader
import coil.memory.MemoryCache
import com.getcapacitor.BridgeActivity
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.analytics.FendatorAnalytics
import com.fendator.capacitor.plugin.chirper.FendatorChirper
import com.fendator.capacitor.plugin.deepLink.FendatorDeepLink
import com.fendator.capacitor.plugin.documentViewer.FendatorDocumentViewer
import com.fendator.capacitor.plugin.filePicker.FendatorFilePicker
import com.fendator.capacitor.plugin.imageGallery.FendatorImageGallery
import com.fendator.capacitor.plugin.kvStore.FendatorKVStore
import com.fendator.capacitor.plugin.mail.FendatorMail
import com.fendator.capacitor.plugin.parse.FendatorParse
import com.fendator.capacitor.plugin.passcode.FendatorPasscode
import com.fendator.capacitor.plugin.podcast.FendatorPodcast
import com.fendator.capacitor.plugin.system.FendatorSystem
import com.fendator.capacitor.plugin.tabs.FendatorTabs
import kotlin.math.roundToInt
import parsing.getParsePlugin
import redirection.RedirectionPreferencesHolder
import tabbar.getTabsPlugin
import theme.LightThemer
import app.offline.OfflineWebViewClient

class MainActivity : BridgeActivity() {

    /**
     * onStart runs again after every stop, so this flag keeps the web view clients from being
     * replaced on later starts.
     */
    private var chromeClientAttached = false

    private class StatusBarLayoutListener(
        private val layout: ViewGroup,
        private val activity: MainActivity
    ) : ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            // Removing itself first makes each listener run exactly once.
            // registerStatusBarListener adds a new one on every onStart, so the measurement
            // repeats on each start.
            layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            val rect = Rect()
            layout.getWindowVisibleDisplayFrame(rect)
            // When the window starts at the top of the screen, the visible frame's top edge is the
            // status bar height in pixels.
            val statusBarHeight = rect.top
            // For example, densityDpi 420 gives 420 / 160 = 2.625, so a 63 px bar becomes 24 dp.
            val screenDensity =
                activity.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
            val statusBarHeightDp = statusBarHeight / screenDensity
            // A zero height leaves FendatorSystem untouched and skips the bottom inset padding.
            if (statusBarHeightDp <= 0f) return

            FendatorSystem.screenDensity = screenDensity
            FendatorSystem.statusBarHeight = statusBarHeightDp.roundToInt()

            // in multi-window mode the status bar height is reset to 0
            if (activity.isInMultiWindowMode) {
                FendatorSystem.statusBarHeight = 0
                // restored when the check passes and the window is in the top half of the screen
                if (LightThemer.FENDATOR_CAPACITOR_GREATER_OR_EQUALS_NOUGAT && activity.isWindowInTopHalf()) {
                    FendatorSystem.statusBarHeight = statusBarHeightDp.roundToInt()
                }
            }
            // This is reached only with a positive height, so the inset listener is never
            // installed when the bar measures zero.
            activity.setupBottomInsetPadding()
        }
    }

    /**
     * Lazy, so the preferences are read on first use from onNewIntent or onResume, once the
     * activity's context is usable.
     */
    private val redirectionPreferences by lazy { 
        RedirectionPreferencesHolder.getPreferences(this)
    }

    private fun setupBottomInsetPadding() {
        // Pad the bottom of the content view's first child from the window insets.
        val rootContent = findViewById<View>(android.R.id.content) as ViewGroup
        // The cast throws if the content view's first child is not a ViewGroup.
        val capacitorContainer = rootContent.getChildAt(0) as ViewGroup
        ViewCompat.setOnApplyWindowInsetsListener(capacitorContainer) { v, insets ->
            v.setPadding(0, 0, 0, insets.systemWindowInsetBottom)
            insets
        }
    }

    private fun registerStatusBarListener() {
        val decorView = window.decorView as ViewGroup
        decorView.viewTreeObserver.addOnGlobalLayoutListener(StatusBarLayoutListener(decorView, this))
    }

    fun isWindowInTopHalf(): Boolean {
        // Window metrics exist from Android 11; before that the decor view's place on screen and
        // size are the window's.
        val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowManager.currentWindowMetrics.bounds
        } else {
            val decor = window.decorView
            val location = IntArray(2).also { decor.getLocationOnScreen(it) }
            Rect(location[0], location[1], location[0] + decor.width, location[1] + decor.height)
        }
        // Compares the window's top edge with half of the window's own height. Top 0 and height
        // 1200 give 0 < 600, true; top 1300 and height 1100 give 1300 < 550, false.
        return bounds.top < bounds.height() / 2
    }

    private fun initializeImageLoader() {
        // Installs a new global Coil loader with SVG and GIF decoders and a memory cache capped at
        // 20% of available memory. It shares the App's OkHttp client, so image requests pass
        // through the same interceptor.
        ImageLoader.Builder(this)
            .components(
                ComponentRegistry.Builder().apply {
                    add(SvgDecoder.Factory())
                    add(GifDecoder.Factory())
                }.build()
            )
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.2).build() }
            .okHttpClient((application as App).httpClient)
            .crossfade(true)
            .build().also { Coil.setImageLoader(it) }
    }

    private fun attachWebChromeClient() {
        if (chromeClientAttached) {
            return
        }
        
        bridge.webView.webChromeClient = WebChromeClientImpl(bridge)
        bridge.webViewClient = OfflineWebViewClient(bridge)
        chromeClientAttached = true
    }

    private fun applyTransparentStatusBar() {
        // The translucent flag is cleared and system bar background drawing enabled so the status
        // bar color set below takes effect, here a semi-transparent black.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#66000000")
    }

    fun enterImmersiveMode() {
        window.decorView.apply {
            // The existing flags are kept and layout flags added so content lays out behind the
            // status bar; the bar color follows 300 ms later on the main thread.
            systemUiVisibility = systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        Handler(Looper.getMainLooper()).postDelayed({
            applyTransparentStatusBar()
        }, 300)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Devices whose isTablet resource is true are locked to portrait.
        if (resources.getBoolean(R.bool.isTablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Plugins must be registered before super.onCreate, because the bridge is built there
        // from the registered list.
        registerPlugin(FendatorAnalytics::class.java)
        registerPlugin(FendatorChirper::class.java)
        registerPlugin(FendatorDeepLink::class.java)
        registerPlugin(FendatorDocumentViewer::class.java)
        registerPlugin(FendatorFilePicker::class.java)
        registerPlugin(FendatorImageGallery::class.java)
        registerPlugin(FendatorKVStore::class.java)
        registerPlugin(FendatorMail::class.java)
        registerPlugin(FendatorParse::class.java)
        registerPlugin(FendatorPasscode::class.java)
        registerPlugin(FendatorPodcast::class.java)
        registerPlugin(FendatorSystem::class.java)
        registerPlugin(FendatorTabs::class.java)

        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, once the bridge and window exist.
        FendatorSystem.applyScreenshotSetting(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // When this flag is false, the intent is instead handled in onResume.
        if (redirectionPreferences.isDeepLinkHandled()) {
            // The safe call skips delivery when the parse plugin cannot be found.
            bridge.getParsePlugin()?.handleNewIntent(intent)
        }

        // Unlike the parse plugin, the tabs plugin gets the intent here whatever the push flag
        // says. When that flag is false, onResume passes it again.
        bridge.getTabsPlugin()?.setPendingIntent(intent)

        // onResume reads getIntent(), so storing the new intent here lets it see the new one.
        setIntent(intent)
    }

    override fun onPause() {
        Log.v("MainActivity", "onPause")
        // Flushes in-memory cookies to persistent storage before the activity leaves the
        // foreground.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onResume() {
        Log.v("MainActivity", "onResume")
        // Runs before super.onResume, so a fresh loader replaces the previous one on every resume.
        initializeImageLoader()
        super.onResume()

        // intent here is getIntent(): the launch intent, or the one stored by onNewIntent.
        if (redirectionPreferences.isDeepLinkHandled() == false) {
             bridge.getParsePlugin()?.handleNewIntent(intent)
        }
        
        if (redirectionPreferences.isPushNotificationHandled() == false) {
            bridge.getTabsPlugin()?.setPendingIntent(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        attachWebChromeClient()
        // Third-party cookies are allowed for the bridge's WebView on every start.
        CookieManager.getInstance().setAcceptThirdPartyCookies(bridge.webView, true)
        registerStatusBarListener()
    }
}
