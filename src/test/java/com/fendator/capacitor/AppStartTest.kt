/*
 * Checks that the app starts with every plugin named in Start.PLUGINS and answers a page call with
 * its device idiom.
 */
package com.fendator.capacitor

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.AppHost
import start.RecordingWebView
import start.Start

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppStartTest {
    @Test
    fun startsWithItsPluginsAndAnswersThePage() {
        val host = AppHost()
        // Filtering keeps the order, so equality means no listed plugin is missing.
        assertEquals(Start.PLUGINS, Start.PLUGINS.filter { host.bridge.getPlugin(it) != null })
        val reply = host.call("FendatorSystem", "getUserInterfaceIdiom")
        assertEquals("phone", reply.getJSONObject("data").getString("idiom"))
    }
}
