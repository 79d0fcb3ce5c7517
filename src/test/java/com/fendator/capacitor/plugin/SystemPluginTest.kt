package com.fendator.capacitor.plugin

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.view.WindowManager
import com.fendator.capacitor.plugin.system.FendatorSystem
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.AppHost
import start.RecordingWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SystemPluginTest {
    @After
    fun forgetStatusBar() {
        FendatorSystem.statusBarHeight = null
    }

    private fun AppHost.system(method: String, options: JSONObject = JSONObject()) = call("FendatorSystem", method, options)

    private fun JSONObject.error() = getJSONObject("error").getString("message")

    @Test
    fun phoneKeepsItsOrientation() {
        val host = AppHost()
        host.system("allowAnyOrientation")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.requestedOrientation)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletIsLockedToPortraitAndMayTurn() {
        val host = AppHost()
        assertEquals("tablet", host.system("getUserInterfaceIdiom").getJSONObject("data").getString("idiom"))
        host.system("allowAnyOrientation")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, host.activity.requestedOrientation)
        host.system("forcePortrait")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
    }

    @Test
    fun statusBarInfoGivesTheHeightAndEntersImmersiveMode() {
        val host = AppHost()
        FendatorSystem.statusBarHeight = null
        assertFalse(host.system("getStatusBarInfo").getJSONObject("data").has("height"))
        FendatorSystem.statusBarHeight = 24
        assertEquals(24, host.system("getStatusBarInfo").getJSONObject("data").getInt("height"))
        host.pass(300)
        assertEquals(0x66000000, host.activity.window.statusBarColor)
    }

    @Test
    fun signingKeyFingerprint() {
        val host = AppHost()
        assertEquals("Failed to retrieve signature", host.system("getWellKnownConfigOptions").error())
        val certificate = byteArrayOf(1, 2, 3)
        shadowOf(host.app.packageManager).getInternalMutablePackageInfo(host.app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }
        val data = host.system("getWellKnownConfigOptions").getJSONObject("data")
        assertEquals("com.fendator.capacitor", data.getString("androidPackageName"))
        assertEquals(
            "03:90:58:C6:F2:C0:CB:49:2C:53:3B:0A:4D:14:EF:77:CC:0F:78:AB:CC:CE:D5:28:7D:84:A1:A2:01:1C:FB:81",
            data.getString("androidSigningKeySignature"),
        )
    }

    @Test
    fun screenshotsFollowTheStoredSetting() {
        val host = AppHost()
        fun secure() = host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        host.system("setScreenshotsEnabled")
        assertTrue(secure())
        host.system("setScreenshotsEnabled", JSONObject().put("enable", true))
        assertFalse(secure())
        host.system("setScreenshotsEnabled", JSONObject().put("enable", false))
        assertTrue(secure())
        assertTrue(host.system("disableScrolling").getBoolean("success"))
        assertTrue(host.system("updateStatusBarColor").getBoolean("success"))
    }

    @Test
    fun telephoneUrlsOpenTheDialer() {
        val host = AppHost()
        assertEquals("Must provide a url to open", host.system("openTelephoneUrl").error())
        assertEquals("Must provide a telephone url", host.system("openTelephoneUrl", JSONObject().put("url", "TEL:123")).error())
        val reply = host.system("openTelephoneUrl", JSONObject().put("url", "tel:123"))
        assertTrue(reply.getJSONObject("data").getBoolean("completed"))
        val dial = host.started.single()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:123", dial.dataString)
    }
}
