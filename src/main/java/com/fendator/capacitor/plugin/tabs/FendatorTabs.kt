/*
 * Capacitor plugin that manages two kinds of tab. The first is a login tab launched as a Custom
 * Tab, whose outcome comes back as an intent carrying a data URI. The second is in-app ModalView
 * tabs, stored under the opening call's callbackId and looked up by tabId. For the login tab,
 * openLoginTab records loginTabId and clears the pending state. A redirect intent, from
 * handleOnNewIntent or replayed from pendingIntent in handleOnStart, emits "closed" with the URI.
 * A resume without a redirect emits "closed" as cancelled. handleOnStart also stores the static
 * instance that the companion's sendEvent uses. Camera and location permissions are requested in a
 * chain for allow-listed URLs.
 */
package com.fendator.capacitor.plugin.tabs

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.annotation.VisibleForTesting
import androidx.browser.customtabs.CustomTabsIntent
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.util.WeakHashMap
import redirection.RedirectionPreferencesHolder

/**
 * The fine-location alias asks for both coarse and fine location; the coarse alias asks only for
 * coarse.
 */
@CapacitorPlugin(
    name = "FendatorTabs",
    permissions = [
        Permission(
            alias = FendatorTabs.PERMISSION_FINE_LOCATION,
            strings = [
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ],
        ),
        Permission(
            alias = FendatorTabs.PERMISSION_COARSE_LOCATION,
            strings = [Manifest.permission.ACCESS_COARSE_LOCATION],
        ),
        Permission(
            alias = FendatorTabs.PERMISSION_CAMERA,
            strings = [Manifest.permission.CAMERA],
        ),
    ],
)
class FendatorTabs : Plugin() {
    /**
     * WeakHashMap keeps an entry only while its key string is still strongly referenced somewhere
     * else.
     */
    val modalViews = WeakHashMap<String, ModalView>()

    /**
     * Set by requestPermissionsIfNeeded and read in cameraPermissionsCallback, so it carries the
     * decision across the asynchronous camera request.
     */
    var needsLocationPermission = false
    /**
     * Non-null only between openLoginTab and the first closed event. notifyLoginTabClosed does
     * nothing while it is null.
     */
    var loginTabId: String? = null
    var loginTabUrl: String? = null

    /**
     * Holds a redirect intent handed over before the plugin starts. It is replayed once by
     * handleOnStart.
     */
    private var pendingIntent: Intent? = null
    /**
     * Once an intent has been reported, further intents are neither stored nor replayed until
     * openLoginTab resets this.
     */
    private var isIntentHandled = false

    private val redirectionHandlingPreferences by lazy {
        RedirectionPreferencesHolder.Factory.create(
            context,
        )
    }

    override fun handleOnStart() {
        super.handleOnStart()
        // Refreshed on every start, so getInstance returns the plugin that started most recently.
        _instance = this

        // When redirection handling is enabled, the pending intent is left stored, neither
        // reported nor cleared.
        if (redirectionHandlingPreferences.isRedirectionHandlingEnabled()) {
            return
        }

        val intent = pendingIntent ?: return
        if (!isIntentHandled) {
            this.handleLoginTabIntent(intent)
        }

        // Cleared after one replay attempt, whether or not it was reported.
        pendingIntent = null
    }

    fun setPendingIntent(intent: Intent?) {
        if (isIntentHandled) {
            return
        }

        // Intents without a data URI are ignored, since only the URI gets reported.
        intent?.data ?: return

        pendingIntent = intent
    }

    override fun handleOnResume() {
        super.handleOnResume()
        // Returning to the app counts as a cancel and reports the tab's start URL. Android
        // delivers onNewIntent before onResume, so a redirect has already cleared loginTabId and
        // this call then does nothing.
        notifyLoginTabClosed(true, loginTabUrl)
    }

    override fun handleOnNewIntent(intent: Intent?) {
        super.handleOnNewIntent(intent)
        handleLoginTabIntent(intent)
    }

    private fun handleLoginTabIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        // Marking the intent handled stops setPendingIntent from queuing a later one for replay.
        isIntentHandled = true
        notifyLoginTabClosed(false, uri.toString())
    }

    fun notifyLoginTabClosed(
        userCancelled: Boolean,
        url: String?,
    ) {
        val eventTitle = TabEvent.CLOSED.value
        val id = loginTabId ?: return
        val eventData =
            JSObject()
                .put("tabId", id)
                .put("result", JSObject().put("url", url).put("userCancelled", userCancelled))

        // Clearing both fields afterwards limits this to one event per login tab. For example, a
        // redirect sends its URI with userCancelled false, and the resume that follows sends
        // nothing.
        this.notifyListenersWrapper(eventTitle, eventData)
        loginTabId = null
        loginTabUrl = null
    }

    @PluginMethod
    fun openLoginTab(call: PluginCall) {
        // A missing or whitespace-only url is rejected.
        val url = call.getString("url")?.trim() ?: ""

        if (url.isEmpty()) {
            call.reject("url parameter of call is missing")
            return
        }

        // Resets redirect state so an intent left from an earlier tab cannot be reported for this
        // one.
        pendingIntent = null
        isIntentHandled = false

        // The callbackId becomes the tabId. The call resolves right after launch, and the outcome
        // arrives later as a "closed" event.
        loginTabId = call.callbackId
        loginTabUrl = call.getString("url")

        CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(loginTabUrl))
        call.resolve(JSObject().put("tabId", call.callbackId))
    }

    @PluginMethod
    fun open(call: PluginCall) {
        // The name given is the @ActivityCallback method pickFileResult declared below.
        val view = ModalView(this, "pickFileResult")

        // The call is not resolved here; it is handed to show instead.
        modalViews.put(call.callbackId, view)

        bridge.executeOnMainThread {
            view.show(call, getTabUserAgent(call))
        }
    }

    @PluginMethod
    fun openUrl(call: PluginCall) {
        val url = call.getString("url") ?: return call.reject("`url` not provided")
        // getTabModal has already rejected the call when it returns null, so these methods just
        // return.
        val view = getTabModal(call) ?: return

        bridge.executeOnMainThread {
            view.getWebView().loadUrl(url)
            call.resolve()
        }
    }

    @PluginMethod
    fun close(call: PluginCall) {
        val modal = getTabModal(call) ?: return

        modal.close()
        call.resolve()
    }

    @PluginMethod
    fun setRightButton(call: PluginCall) {
        val view = getTabModal(call) ?: return
        val title = call.getString("title")
        val iconBase64 = call.getString("icon")

        // At least one of title or icon is required; the other is put as null.
        if (title == null && iconBase64 == null) {
            return call.reject("`title` or `icon` should be provided")
        }

        val barButtonItem =
            JSObject()
                .put("title", title)
                .put("icon", iconBase64)

        bridge.executeOnMainThread {
            view.setRightButton(barButtonItem)
            call.resolve()
        }
    }

    @PluginMethod
    fun setTitle(call: PluginCall) {
        val view = getTabModal(call) ?: return
        val title = call.getString("title") ?: return call.reject("`title` not provided")
        view.setTitle(title)
        call.resolve()
    }

    @VisibleForTesting
    fun getTabUserAgent(call: PluginCall) =
        call.getString("customUserAgent")
            ?: bridge.webView.settings.userAgentString

    /**
     * Rejects with a message and returns null when tabId is missing or no view is stored under it.
     */
    private fun getTabModal(call: PluginCall): ModalView? {
        val tabId = call.getString("tabId") ?: return run {
            call.reject("`tabId` not provided")
            null
        }

        return modalViews[tabId] ?: return run {
            call.reject("No tab found with tabId: $tabId")
            null
        }
    }

    @PermissionCallback
    fun locationPermissionsCallback(call: PluginCall) {}

    // Location permission is requested after the camera permission result if needed.
    @PermissionCallback
    fun cameraPermissionsCallback(call: PluginCall) {
        // The camera result itself, whether granted or denied, does not change whether location is
        // requested.
        if (needsLocationPermission) {
            requestLocationPermission(call)
        }
    }

    @Suppress("ktlint:standard:backing-property-naming")
    @SuppressLint("StaticFieldLeak")
    @VisibleForTesting
    companion object {
        const val PLUGIN_NAME = "FendatorTabs"
        const val CAMERA_CALLBACK_FUNCTION_NAME = "cameraPermissionsCallback"
        const val LOCATION_CALLBACK_FUNCTION_NAME = "locationPermissionsCallback"

        const val PERMISSION_FINE_LOCATION = "permissionFineLocation"
        const val PERMISSION_CAMERA = "permissionCamera"
        const val PERMISSION_COARSE_LOCATION = "permissionCoarseLocation"

        private val URL_PREFIX_ALLOW_LIST_CAMERA_PERM =
            listOf(
                "https://app.greatdayhr.com/",
            )

        private val URL_PREFIX_ALLOW_LIST_LOCATION_PERM = URL_PREFIX_ALLOW_LIST_CAMERA_PERM

        private var _instance: FendatorTabs? = null

        /**
         * Throws until handleOnStart has run at least once.
         */
        fun getInstance(): FendatorTabs {
            if (_instance == null) {
                throw Exception("TabsPlugin not initialized!")
            }
            return _instance ?: throw AssertionError()
        }

        internal fun sendEvent(
            pluginCall: PluginCall,
            event: TabEvent,
            result: JSObject,
        ) {
            // Uses the originating call's callbackId as tabId, the same shape as the "closed"
            // event data.
            val data =
                JSObject()
                    .put("tabId", pluginCall.callbackId)
                    .put("result", result)

            getInstance().notifyListenersWrapper(event.value, data)
        }
    }

    enum class TabEvent(
        val value: String,
    ) {
        CLOSED("closed"),
        BUTTON_PRESSED("buttonPressed"),
        LOAD_STARTED("loadStarted"),
        LOAD_FINISHED("loadFinished"),
        LOAD_ERROR("loadError"),
    }

    @ActivityCallback
    fun pickFileResult(
        call: PluginCall,
        result: ActivityResult,
    ) {
        Logger.debug("Got file upload intent result.")

        // The result goes to the static ModalView.instance, not to a view looked up from the call.
        // When that instance is null, the result is dropped.
        val instance = ModalView.instance
        if (instance == null) {
            Logger.debug("onActivityResult: ModalView.instance is null (already closed)")
            return
        }

        // A cancelled or data-less result is passed on as null rather than dropped.
        if (result.data == null || result.resultCode != Activity.RESULT_OK) {
            instance.onFilePicked(null)
            return
        }

        instance.onFilePicked(result.data?.data)
    }

    fun requestCameraPermission(call: PluginCall) = requestPermissions(arrayOf(PERMISSION_CAMERA), call, CAMERA_CALLBACK_FUNCTION_NAME)

    fun requestLocationPermission(call: PluginCall) =
        requestPermissions(
            arrayOf(PERMISSION_FINE_LOCATION, PERMISSION_COARSE_LOCATION),
            call,
            LOCATION_CALLBACK_FUNCTION_NAME,
        )

    fun requestPermissions(
        aliases: Array<String>,
        call: PluginCall,
        callbackName: String,
    ) = this.requestPermissionForAliases(aliases, call, callbackName)

    fun notifyListenersWrapper(
        eventName: String,
        data: JSObject,
    ) = notifyListeners(eventName, data)

    fun requestPermissionsIfNeeded(
        url: String,
        call: PluginCall,
    ) {
        // A URL needs a permission when it starts with any allow-listed prefix. Both checks use
        // the same list, so a matching URL requests camera first and then location, while any
        // other URL requests nothing.
        needsLocationPermission = URL_PREFIX_ALLOW_LIST_LOCATION_PERM.any { url.startsWith(it) }

        val needsCameraPermission = URL_PREFIX_ALLOW_LIST_CAMERA_PERM.any { url.startsWith(it) }

        // The camera callback requests location permission afterwards when needed.

        if (needsCameraPermission) {
            requestCameraPermission(call)
        } else if (needsLocationPermission) {
            requestLocationPermission(call)
        }
    }
}
