package common

import java.io.InputStream
import org.json.JSONObject

/**
 * The app's capacitor.config.json, read once at start.
 */
object ConfigLoader {
    var appId: String? = null
        private set

    fun load(stream: InputStream) {
        appId = JSONObject(stream.bufferedReader().readText()).optString("appId").ifEmpty { null }
    }
}
