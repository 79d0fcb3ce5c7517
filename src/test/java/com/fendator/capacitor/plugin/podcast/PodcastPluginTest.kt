/*
 * Robolectric tests for the FendatorPodcast plugin that play generated silent WAV files under the
 * PacedAudioTrack shadow and step the host with pass. They check the plugin's replies, podcast
 * events, FendatorAnalytics events and the MiniPlayerView placed beside the web view. Helpers find
 * the mini player among the children of the web view's parent, read its non-button texts and click
 * its buttons by label. Replies accumulate across a test, so later checks drop or filter earlier
 * ones.
 */
package com.fendator.capacitor.plugin.podcast

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.children
import com.fendator.capacitor.plugin.podcast.view.MiniPlayerView
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.AppHost
import start.PacedAudioTrack
import start.RecordingWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, PacedAudioTrack::class])
class PodcastPluginTest {
    /** Some seconds (ten unless given) of 8 kHz mono 16-bit silence as a WAV file. */
    private fun wav(seconds: Int = 10): File {
        // PCM byte count: 8000 samples a second times 2 bytes a sample, so ten seconds give
        // 160000.
        val data = 8000 * 2 * seconds
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            // Standard 44-byte WAV header: the RIFF size is 36 plus the data size, followed by a
            // 16-byte PCM format chunk with format 1, one channel, 8000 Hz, 16000 bytes a second,
            // 2-byte blocks and 16 bits a sample.
            put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            put("data".toByteArray()).putInt(data)
        }
        return File.createTempFile("podcast", ".wav").apply {
            writeBytes(header.array())
            RandomAccessFile(this, "rw").use { it.setLength(44L + data) }
        }
    }

    private fun AppHost.podcast(method: String, options: JSONObject = JSONObject()) = call("FendatorPodcast", method, options)

    private fun AppHost.status() = podcast("getStatus").getJSONObject("data")

    private fun AppHost.miniPlayer() = (webView.parent as ViewGroup).children.filterIsInstance<MiniPlayerView>().toList()

    /**
     * Walks the view tree depth-first in child order and keeps the text of TextViews that are not
     * Buttons, so button labels never appear.
     */
    private fun View.texts(): List<String> = if (this is ViewGroup) children.flatMap { it.texts() }.toList()
        else listOfNotNull((this as? TextView)?.takeIf { it !is Button }?.text?.toString())

    /**
     * single() fails unless there is exactly one mini player and exactly one view in it with this
     * text.
     */
    private fun AppHost.press(label: String) = ArrayList<View>()
        .also { miniPlayer().single().findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }.single().performClick()

    @Test
    fun playsPausesSeeksAndStopsWithEventsAndTheMiniPlayer() {
        val host = AppHost()
        val url = "file://" + wav().path
        val (started, paused, updated) = listOf("podcastPlaybackStarted", "podcastPlaybackPaused", "podcastPlaybackUpdated")
            .map { host.listen("FendatorPodcast", it) }
        val (activity, simple) = listOf("analyticsTrackActivity", "analyticsTrackSimpleEvent").map { host.listen("FendatorAnalytics", it) }
        fun events(id: String) = host.replies(id).map { it.getJSONObject("data") }

        assertEquals("podcast url is empty", host.podcast("play").getJSONObject("error").getString("message"))
        host.podcast("play", JSONObject().put("url", url).put("title", "Tone").put("displayUI", true))
        host.pass(300)
        assertEquals("playing", events(started).single().getString("state"))
        assertEquals(1, host.miniPlayer().size)
        assertEquals(host.miniPlayer().single().layoutParams.height, (host.webView.layoutParams as CoordinatorLayout.LayoutParams).bottomMargin)
        val first = host.status()
        host.pass(300)
        val second = host.status()
        assertEquals("playing" to url, second.getString("state") to second.getString("source"))
        assertTrue(second.getLong("position") > first.getLong("position"))

        assertEquals("Position is required", host.podcast("setPosition").getJSONObject("error").getString("message"))
        host.podcast("pause")
        host.pass(50)
        assertEquals("paused", events(paused).single().getString("state"))
        // Little time passes between the second status read and the pause, so the paused position
        // may lie only 0 to 250 above that reading.
        assertTrue(host.status().getLong("position") - second.getLong("position") in 0..250)
        host.press("Expand")
        host.pass(50)
        assertEquals(2, events(started).size)
        // A delta far beyond the elapsed time moves the position back below the reading taken
        // before the pause.
        host.podcast("updatePosition", JSONObject().put("delta", -1000000))
        host.pass(150)
        assertTrue(host.status().getLong("position") < second.getLong("position"))
        host.press("Close")
        host.pass(50)
        // Paused updates are skipped, so the check holds whether or not one follows the stop. The
        // mini player must be gone afterwards.
        assertEquals("stopped", events(updated).map { it.getString("state") }.last { it != "paused" })
        assertEquals(emptyList<MiniPlayerView>(), host.miniPlayer())

        // No analytics activity arrives before notifyReadyForMessages. After that call, six events
        // arrive, each with the first play's title and url.
        assertEquals(listOf<String>(), events(activity).map { it.getString("event") })
        host.call("FendatorAnalytics", "notifyReadyForMessages")
        // Seeking pauses while the player buffers.
        assertEquals(
            listOf("playbackStarted", "playbackPaused", "playbackStarted", "playbackPaused", "playbackStarted", "playbackStopped"),
            events(activity).map { it.getString("event") },
        )
        assertEquals(List(6) { "Tone" to url }, events(activity).map { it.getString("title") to it.getString("url") })
        assertEquals(listOf<JSONObject>(), events(simple))

        // A second file played over the first starts near 0; the first is not reported finished.
        val other = "file://" + wav().path
        host.podcast("play", JSONObject().put("url", url).put("displayUI", false))
        host.pass(300)
        host.podcast("play", JSONObject().put("url", other).put("title", "Other").put("displayUI", false))
        host.pass(100)
        assertEquals(emptyList<MiniPlayerView>(), host.miniPlayer())
        host.podcast("pause")
        host.pass(50)
        assertTrue(host.status().getLong("position") < 250)
        host.podcast("stop")
        host.pass(50)
        assertEquals("stopped", host.status().getString("state"))
        val switched = events(activity).drop(6)
        assertEquals(listOf("playbackStarted", "playbackStarted", "playbackPaused", "playbackStopped"), switched.map { it.getString("event") })
        assertEquals("Other" to other, switched.last().let { it.getString("title") to it.getString("url") })
    }

    @Test
    fun miniPlayerCountsHoursInMinutesAndKeepsOneViewWhenStatesComeInOneTurn() {
        val host = AppHost()
        host.podcast("play", JSONObject().put("url", "file://" + wav(2 * 3600 + 130).path).put("title", "Long"))
        host.pass(300)
        host.podcast("pause")
        host.podcast("setPosition", JSONObject().put("position", 3_700_000))
        host.pass(300)
        // 2 * 3600 + 130 seconds is 7330. Position 3_700_000 ms is 3700 s, shown as 61:40, and
        // 7330 - 3700 leaves 3630 s, shown as -60:30. Minutes therefore run past 60 instead of
        // rolling into hours.
        assertEquals(listOf("Long", "61:40", "-60:30"), host.miniPlayer().single().texts())

        // Two plays that the main thread takes in one turn: the player state goes disconnected and
        // connected again before the mini player's posted view changes run.
        val handler = shadowOf(host.webView).getJavascriptInterface("androidBridge") as MessageHandler
        listOf(false to "Hidden", true to "Shown").forEach { (displayUI, title) ->
            val options = JSObject().put("url", "file://" + wav().path).put("title", title).put("displayUI", displayUI)
            // Invokes the plugin directly, back to back, instead of through host.podcast. The
            // title is passed as each call's callback id.
            host.bridge.getPlugin("FendatorPodcast").invoke("play", PluginCall(handler, "FendatorPodcast", title, "play", options))
        }
        host.pass(100)
        // After pass(100), only one mini player remains, and its first text, the title, belongs to
        // the shown play.
        assertEquals("Shown", host.miniPlayer().single().texts().first())
    }
}
