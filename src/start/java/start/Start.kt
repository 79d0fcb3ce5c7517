/*
 * Reads the file named by the start.file system property and starts the app through AppHost. It
 * then prints which listed plugins the bridge has loaded and acts on each line in order.
 */
package start

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's start under Robolectric: mvn test -Dtest=Start -Dstart.file=FILE (see README.md).
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [RecordingWebView::class, PacedAudioTrack::class])
class Start {
    @Test
    fun run() {
        val file = File(System.getProperty("start.file") ?: error("Name the file with -Dstart.file=FILE"))
        val host = AppHost { println(it) }
        println("started: ${host.bridge.javaClass.simpleName} with plugins ${PLUGINS.filter { host.bridge.getPlugin(it) != null }}")
        // Blank lines are skipped, and every other line must be one complete JSON object or
        // parsing throws.
        file.bufferedReader().lineSequence().filter { it.isNotBlank() }.forEach { host.act(JSONObject(it)) }
    }

    companion object {
        /**
         * AppStartTest expects exactly these plugins, in this order.
         */
        val PLUGINS = listOf(
            "FendatorAnalytics", "FendatorChirper", "FendatorDeepLink", "FendatorDocumentViewer", "FendatorFilePicker",
            "FendatorImageGallery", "FendatorKVStore", "FendatorMail", "FendatorParse", "FendatorPasscode",
            "FendatorPodcast", "FendatorSystem", "FendatorTabs",
        )
    }
}
