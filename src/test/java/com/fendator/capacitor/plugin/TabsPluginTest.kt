/*
 * Robolectric tests for the FendatorTabs plugin, called through AppHost, with events gathered by
 * listeners that are registered before each tab opens. The login tab is handed to another app as
 * an ACTION_VIEW intent and is closed when the host comes back. The modal tab is a ModalView,
 * reached through its static instance, whose web view, client and chrome client the tests drive
 * directly. Payloads carry the tabId, and closed and loadFinished events also carry a result
 * object.
 */
package com.fendator.capacitor.plugin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.Button
import com.fendator.capacitor.plugin.tabs.ModalView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.AppHost
import start.RecordingWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class TabsPluginTest {
    private fun AppHost.tabs(method: String, options: JSONObject = JSONObject()) = call("FendatorTabs", method, options)

    private fun AppHost.events(listener: String) = replies(listener).map { it.getJSONObject("data") }

    @Test
    fun loginTabClosesOnRedirectOrReturn() {
        val host = AppHost()
        val closed = host.listen("FendatorTabs", "closed")
        assertEquals("url parameter of call is missing", host.tabs("openLoginTab", JSONObject().put("url", " ")).getJSONObject("error").getString("message"))
        val tabId = host.tabs("openLoginTab", JSONObject().put("url", "https://example.com/login")).getJSONObject("data").getString("tabId")
        assertEquals(Intent.ACTION_VIEW to "https://example.com/login", host.started.last().let { it.action to it.dataString })
        // Returning with a VIEW intent closes the first tab with that intent's url and
        // userCancelled false.
        host.comeBack(Intent(Intent.ACTION_VIEW, Uri.parse("myapp://done?code=1")))
        val again = host.tabs("openLoginTab", JSONObject().put("url", "https://example.com/again")).getJSONObject("data").getString("tabId")
        // Returning with no intent closes the second tab with its own url and userCancelled true,
        // as the expected list below shows.
        host.comeBack(null)
        assertEquals(
            listOf(Triple(tabId, "myapp://done?code=1", false), Triple(again, "https://example.com/again", true)),
            host.events(closed).map { event ->
                event.getJSONObject("result").let { Triple(event.getString("tabId"), it.getString("url"), it.getBoolean("userCancelled")) }
            },
        )
    }

    @Test
    fun modalTabShowsThePageAndReportsItsEvents() {
        val host = AppHost()
        // Each event name maps to its listener id, and all are registered before open so that no
        // event of this tab is missed.
        val listeners = listOf("loadStarted", "loadFinished", "loadError", "buttonPressed", "closed").associateWith { host.listen("FendatorTabs", it) }
        val tabId = host.tabs("open", JSONObject().put("url", "https://example.com/a").put("customUserAgent", "agent")).getJSONObject("data").getString("tabId")
        val modal = ModalView.instance!!
        val webView = modal.getWebView()
        assertEquals("agent" to "https://example.com/a", webView.settings.userAgentString to shadowOf(webView).lastLoadedUrl)
        // The test calls the client's callbacks itself, which yields exactly one loadStarted and
        // one loadFinished, both for page a. The later openUrl load of page b calls none of them,
        // so the counts below stay at one.
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://example.com/a", null)
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://example.com/a")
        host.tabs("openUrl", JSONObject().put("tabId", tabId).put("url", "https://example.com/b"))
        assertEquals("https://example.com/b", shadowOf(webView).lastLoadedUrl)
        host.tabs("setTitle", JSONObject().put("tabId", tabId).put("title", "Title"))
        host.tabs("setRightButton", JSONObject().put("tabId", tabId).put("title", "Save"))
        // The button is searched from the web view's root view rather than the web view itself,
        // and single() fails unless exactly one view shows Save.
        val buttons = ArrayList<android.view.View>().also { webView.rootView.findViewsWithText(it, "Save", android.view.View.FIND_VIEWS_WITH_TEXT) }
        (buttons.single() as Button).performClick()
        assertEquals("No tab found with tabId: nope", host.tabs("close", JSONObject().put("tabId", "nope")).getJSONObject("error").getString("message"))
        assertEquals("`title` not provided", host.tabs("setTitle", JSONObject().put("tabId", tabId)).getJSONObject("error").getString("message"))
        host.tabs("close", JSONObject().put("tabId", tabId))
        host.settle()
        assertNull(ModalView.instance)
        // Events are counted per tabId, so events from any other tab would leave these numbers
        // unchanged.
        assertEquals(
            mapOf("loadStarted" to 1, "loadFinished" to 1, "loadError" to 0, "buttonPressed" to 1, "closed" to 1),
            listeners.mapValues { (_, id) -> host.events(id).count { it.getString("tabId") == tabId } },
        )
        assertEquals("https://example.com/a", host.events(listeners.getValue("loadFinished")).single().getJSONObject("result").getString("url"))
    }

    @Test
    fun modalPicksFilesAndAsksAllowListedPagesForPermissions() {
        val host = AppHost()
        host.tabs("open", JSONObject().put("url", "https://app.greatdayhr.com/home"))
        // Opening a page on the allow-listed host first asks for CAMERA. Only after that result is
        // delivered and settled does the plugin ask for fine and coarse location.
        val camera = shadowOf(host.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), camera.requestedPermissions.toList())
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        host.activity.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        host.settle()
        assertEquals(
            setOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toSet(),
        )

        val webView = ModalView.instance!!.getWebView()
        val chrome = shadowOf(webView).webChromeClient
        var granted: Array<String>? = null
        // A request from the allow-listed origin is granted with exactly the resources it asked
        // for. granted stays null if the plugin denies, and the array assertion then fails.
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://app.greatdayhr.com")
            override fun getResources() = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() = Unit
        })
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)

        var picked: Array<Uri>? = null
        // The chooser starts the intent built by createIntent. Feeding an OK result with a content
        // uri back for that intent hands the uri to the callback as a one-element array.
        chrome.onShowFileChooser(webView, { picked = it }, object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        })
        host.settle()
        val picker = host.started.last()
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(host.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        host.settle()
        assertArrayEquals(arrayOf(Uri.parse("content://files/1")), picked)
    }
}
