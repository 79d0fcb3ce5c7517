// Stand-in for the push notification service's client SDK (no push server is rebuilt here). It keeps
// the installation id, its registration and its channels on the device, and answers on the main
// thread through callbacks, as a client would once its server had confirmed.
package push

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.json.JSONArray

object PushService {
    /** The intent extra that carries a pushed message's JSON payload when a notification opens the app. */
    const val EXTRA_PAYLOAD = "push.data"

    private var installation: Installation? = null

    fun initialize(context: Context, appId: String) {
        installation = Installation(context.getSharedPreferences("push_$appId", Context.MODE_PRIVATE))
    }

    fun installation(): Installation = installation ?: throw IllegalStateException("Push service is not initialized")
}

class Installation internal constructor(private val preferences: SharedPreferences) {
    private val channelName = Regex("^[A-Za-z][A-Za-z0-9_-]*$")
    private val main = Handler(Looper.getMainLooper())

    val id: String = preferences.getString("installationId", null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString("installationId", it).apply() }

    val channels: List<String>
        @Synchronized get() = JSONArray(preferences.getString("channels", "[]")).let { array -> List(array.length()) { array.getString(it) } }

    fun register() {
        preferences.edit().putBoolean("registered", true).apply()
    }

    fun subscribe(channel: String, callback: (Exception?) -> Unit) =
        change(channel, callback) { if (channel !in it) it + channel else it }

    fun unsubscribe(channel: String, callback: (Exception?) -> Unit) =
        change(channel, callback) { it - channel }

    @Synchronized
    private fun change(channel: String, callback: (Exception?) -> Unit, update: (List<String>) -> List<String>) {
        val error = if (channelName.matches(channel)) {
            preferences.edit().putString("channels", JSONArray(update(channels)).toString()).apply()
            null
        } else {
            IllegalArgumentException("Invalid channel name: $channel")
        }
        main.post { callback(error) }
    }
}
