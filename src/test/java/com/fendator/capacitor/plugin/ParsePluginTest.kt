/*
 * Tests the FendatorParse plugin through calls made as the page makes them. The installation id
 * stays the same and registering asks for the notification permission. Subscriptions decide the
 * channel list, and missing or invalid channel names are refused. Pushed messages reach the
 * messagePushed listener only once the page is ready, with timing that differs between the new and
 * the old push handling.
 */
package com.fendator.capacitor.plugin

import android.Manifest
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
class ParsePluginTest {
    private fun AppHost.parse(method: String, options: JSONObject = JSONObject()) = call("FendatorParse", method, options)

    /**
     * The payload rides in the extra that ParsePresenter takes out of new intents.
     */
    private fun pushed(payload: String) = Intent(Intent.ACTION_MAIN).putExtra(PushService.EXTRA_PAYLOAD, payload)

    @Test
    fun installationKeepsItsIdAndAsksForNotifications() {
        val host = AppHost()
        val id = host.parse("installationInfo").getJSONObject("data").getString("installationId")
        // Two reads in a row must give the same installation id.
        assertEquals(id, host.parse("installationInfo").getJSONObject("data").getString("installationId"))
        assertTrue(host.parse("registerForNotifications").getBoolean("success"))
        // Registering asked the activity for exactly the POST_NOTIFICATIONS permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun channelsFollowSubscriptions() {
        val host = AppHost()
        host.parse("subscribe", JSONObject().put("channel", "news"))
        host.parse("subscribe", JSONObject().put("channel", "sports"))
        assertTrue(host.parse("unsubscribe", JSONObject().put("channel", "news")).getBoolean("success"))
        // After subscribing to news and sports and then unsubscribing from news, only sports
        // remains.
        assertEquals(JSONArray(listOf("sports")).toString(), host.parse("subscribedChannels").getJSONObject("data").getJSONArray("channels").toString())
        assertEquals("`channel` not provided", host.parse("subscribe").getJSONObject("error").getString("message"))
        // A channel name of "1 bad" is refused, and the error quotes the name.
        assertEquals("Invalid channel name: 1 bad", host.parse("subscribe", JSONObject().put("channel", "1 bad")).getJSONObject("error").getString("message"))
    }

    @Test
    fun pushedMessageWaitsUntilThePageIsReady() {
        val host = AppHost()
        // Every event for this listener carries the returned callback id, so the listener's
        // replies are its events.
        val listener = host.listen("FendatorParse", "messagePushed")
        host.comeBack(pushed("""{"alert":"hi","n":1}"""))
        // The message came with an intent before the page was ready, so nothing was delivered.
        assertEquals(0, host.replies(listener).size)
        host.parse("notifyReadyForMessages")
        host.comeBack(null)
        val events = host.replies(listener).map { it.getJSONObject("data") }
        // After the page is ready and the activity resumes, the held message arrives exactly once,
        // with its JSON payload as the event data.
        assertEquals(listOf("""{"alert":"hi","n":1}"""), events.map { it.toString() })
    }

    @Test
    fun oldPushHandlingTakesTheIntentOnArrival() {
        val host = AppHost()
        val listener = host.listen("FendatorParse", "messagePushed")
        host.parse("notifyReadyForMessages")
        host.controller.newIntent(pushed("""{"n":1}"""))
        host.settle()
        // With the new handling, an intent that arrives while the activity runs delivers nothing
        // yet.
        assertEquals(0, host.replies(listener).size)
        host.comeBack(null)
        // The message is delivered once the activity comes back.
        assertEquals(1, host.replies(listener).size)
        // Switches push notifications to the old handling.
        host.parse("revertToOldRedirectionHandling", JSONObject().put("useOldHandlingForPushNotifications", true))
        host.controller.newIntent(pushed("""{"n":2}"""))
        host.settle()
        // Under the old handling, the new intent alone delivers its message, with no resume
        // needed.
        assertEquals("""{"n":2}""", host.replies(listener).last().getJSONObject("data").toString())
    }
}
