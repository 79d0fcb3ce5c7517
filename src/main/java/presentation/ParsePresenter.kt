/*
 * Pushed payloads come in through handleNewIntent and go out to the view through deliver, oldest
 * first. They only go out while notifyReadyForMessages has been called and the activity sits
 * between onResume and onPause. notifyReadyForMessages, onResume and handleNewIntent each try
 * delivery again after changing state. The other methods pass installation and channel calls to
 * PushService and wrap what comes back in JSObject or result types.
 */
package presentation

import android.content.Intent
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import permission.NotificationPermissionRequester
import push.PushService

/**
 * FendatorParse's logic over the push service: the installation, its channels, and the pushed
 * messages, held until the page is ready for them and the activity is resumed.
 */
class ParsePresenter(private val view: ParseView) {
    /**
     * These payloads wait here until both flags below are true; the three fields change only under
     * this instance's lock.
     */
    private val heldPayloads = ArrayDeque<String>()
    private var readyForMessages = false
    private var resumed = false

    fun installationInfo(): JSObject {
        val installation = PushService.installation()
        return JSObject()
            .put("installationId", installation.id)
            .put("channels", JSArray(installation.channels))
    }

    fun registerForNotifications(requester: NotificationPermissionRequester) {
        // The permission request goes out before the installation registers, and registration does
        // not wait for the user's answer.
        requester.request()
        PushService.installation().register()
    }

    fun subscribe(channel: String, onResult: (SubscriptionResult) -> Unit) =
        PushService.installation().subscribe(channel) { onResult(it.toSubscriptionResult()) }

    fun unsubscribe(channel: String, onResult: (SubscriptionResult) -> Unit) =
        PushService.installation().unsubscribe(channel) { onResult(it.toSubscriptionResult()) }

    fun subscribedChannels(): SubscribedChannelsResult = try {
        SubscribedChannelsResult.Success(JSArray(PushService.installation().channels))
    } catch (e: Exception) {
        // An exception with no message still yields a Failure with fixed text.
        SubscribedChannelsResult.Failure(e.message ?: "Failed to read the channels")
    }

    @Synchronized
    fun notifyReadyForMessages() {
        readyForMessages = true
        // If the activity is paused, this only sets the flag, and onResume sends whatever is held.
        deliver()
    }

    @Synchronized
    fun onResume() {
        resumed = true
        deliver()
    }

    @Synchronized
    fun onPause() {
        resumed = false
    }

    /**
     * Takes the pushed message out of the intent, so that a later look at the same intent finds none.
     */
    @Synchronized
    fun handleNewIntent(intent: Intent) {
        // An intent without the payload extra changes nothing.
        val payload = intent.getStringExtra(PushService.EXTRA_PAYLOAD) ?: return
        intent.removeExtra(PushService.EXTRA_PAYLOAD)
        heldPayloads.addLast(payload)
        deliver()
    }

    private fun deliver() {
        // For example, if two messages arrive while paused, onResume forwards both in arrival
        // order and leaves the deque empty.
        while (readyForMessages && resumed && heldPayloads.isNotEmpty()) {
            view.forward(heldPayloads.removeFirst())
        }
    }

    /**
     * A null exception from the push service's callback means the call succeeded.
     */
    private fun Exception?.toSubscriptionResult() =
        if (this == null) SubscriptionResult.Success else SubscriptionResult.Failure(message ?: "Subscription failed")
}
