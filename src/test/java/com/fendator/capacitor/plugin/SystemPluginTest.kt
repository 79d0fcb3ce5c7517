/*
 * Robolectric tests that drive the FendatorSystem plugin through AppHost.call and check both the
 * JSON reply and the activity, window or package state the call changes. Each test builds its own
 * AppHost. Results come back under data and failures under error.message, and a few replies carry
 * a top-level success flag instead.
 */
package com.fendator.capacitor.plugin

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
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
    /**
     * Runs after every test, failed ones included, because the height stored by getStatusBarInfo
     * would otherwise leak into later tests in the same process.
     */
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
        assertEquals(24, host.system("getStatusBarInfo").getJSONObject("data").getInt("height"))
        host.pass(300)
        assertEquals(0x66000000, host.activity.window.statusBarColor)
        // Clearing the stored height makes the next reply omit height instead of reporting zero,
        // which shows the value is read from this field.
        FendatorSystem.statusBarHeight = null
        assertFalse(host.system("getStatusBarInfo").getJSONObject("data").has("height"))
    }

    @Test
    fun signingKeyFingerprint() {
        val host = AppHost()
        val data = host.system("getWellKnownConfigOptions").getJSONObject("data")
        assertEquals("com.fendator.capacitor", data.getString("androidPackageName"))
        assertEquals(
            "71:60:43:91:1F:F0:4F:30:68:2A:F8:90:2F:7C:ED:9C:CC:9A:4B:2A:31:F9:3C:E9:C4:2B:1E:1A:D4:BB:DA:85",
            data.getString("androidSigningKeySignature"),
        )
        // Removing signingInfo from the shadow package info makes the same call fail with an
        // error, so the fingerprint is derived from the package's signing info.
        shadowOf(host.app.packageManager).getInternalMutablePackageInfo(host.app.packageName).signingInfo = null
        assertEquals("Failed to retrieve signature", host.system("getWellKnownConfigOptions").error())
    }

    @Test
    fun screenshotsFollowTheStoredSetting() {
        val host = AppHost()
        fun secure(activity: Activity = host.activity) = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        // With no enable option the window becomes secure, so a missing flag is treated like
        // enable false.
        host.system("setScreenshotsEnabled")
        assertTrue(secure())
        host.system("setScreenshotsEnabled", JSONObject().put("enable", true))
        assertFalse(secure())
        host.system("setScreenshotsEnabled", JSONObject().put("enable", false))
        assertTrue(secure())
        assertTrue(host.system("disableScrolling").getBoolean("success"))
        assertTrue(host.system("updateStatusBarColor").getBoolean("success"))
        // A new activity applies the stored setting.
        assertTrue(secure(AppHost().activity))
    }

    @Test
    fun telephoneUrlsOpenTheDialer() {
        val host = AppHost()
        // A missing url and an upper-case TEL scheme are both rejected, so the scheme check is
        // case-sensitive. started.single() below fails unless exactly one activity was started, so
        // neither rejected call may launch anything.
        assertEquals("Must provide a url to open", host.system("openTelephoneUrl").error())
        assertEquals("Must provide a telephone url", host.system("openTelephoneUrl", JSONObject().put("url", "TEL:123")).error())
        val reply = host.system("openTelephoneUrl", JSONObject().put("url", "tel:123"))
        assertTrue(reply.getJSONObject("data").getBoolean("completed"))
        val dial = host.started.single()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:123", dial.dataString)
    }
}
