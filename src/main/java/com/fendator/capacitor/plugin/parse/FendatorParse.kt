/*
 * Capacitor plugin that turns JavaScript calls into ParsePresenter calls and resolves or rejects
 * each PluginCall from the presenter's results. It also acts as the presenter's ParseView: pushed
 * payloads come back through forward and go to JavaScript as messagePushed events. Activity
 * lifecycle hooks pass resume, pause and new intents to the presenter. handleOnStart must run
 * before registerForNotifications, because it sets up the permission requester.
 */
package com.fendator.capacitor.plugin.parse

import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import permission.ActivityNotificationPermissionRequester
import permission.NoOpNotificationPermissionRequester
import permission.NotificationPermissionRequester
import platform.SdkVersion
import preferences.DefaultRedirectionHandlingPreferences
import preferences.RedirectionHandlingPreferences
import presentation.ParsePresenter
import presentation.ParseView
import presentation.SubscribedChannelsResult
import presentation.SubscriptionResult

@CapacitorPlugin(
    name = "FendatorParse",
    permissions = [],
)
class FendatorParse : Plugin(), ParseView {
    /**
     * Assigned only in handleOnStart. Reading it earlier, as registerForNotifications does, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var notificationPermissionRequester: NotificationPermissionRequester

    /**
     * Handing over this as the ParseView lets the presenter call forward later.
     */
    private val presenter = ParsePresenter(this)

    /**
     * Because it is lazy, context is not read until revertToOldRedirectionHandling first runs.
     */
    private val redirectionHandlingPreferences: RedirectionHandlingPreferences by lazy {
        DefaultRedirectionHandlingPreferences.create(context)
    }

    @PluginMethod
    fun installationInfo(call: PluginCall) {
        call.resolve(
            presenter.installationInfo(),
        )
    }

    @PluginMethod
    fun registerForNotifications(call: PluginCall) {
        presenter.registerForNotifications(notificationPermissionRequester)
        // Resolves as soon as the presenter call returns, without waiting for any permission
        // outcome.
        call.resolve()
    }

    @PluginMethod
    fun getPushStatus(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun notifyReadyForMessages(call: PluginCall) {
        presenter.notifyReadyForMessages()
        call.resolve()
    }

    @PluginMethod
    fun setBadgeNumber(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun getBadgeNumber(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun subscribe(call: PluginCall) {
        // A missing channel rejects the call and returns from subscribe, so the presenter is never
        // reached. Past this point, channel is a non-null String.
        val channel = call.getString("channel").let {
            if (it == null) {
                call.reject("`channel` not provided")
                return
            }

            it
        }

        // The call stays pending until the presenter invokes this callback with Success or
        // Failure.
        presenter.subscribe(channel) {
            when (it) {
                is SubscriptionResult.Success -> call.resolve()
                is SubscriptionResult.Failure -> call.reject(it.message)
            }
        }
    }

    @PluginMethod
    fun unsubscribe(call: PluginCall) {
        val channel = call.getString("channel").let {
            if (it == null) {
                call.reject("`channel` not provided")
                return
            }

            it
        }

        // Same contract as subscribe: the callback alone settles the call.
        presenter.unsubscribe(channel) {
            when (it) {
                is SubscriptionResult.Success -> call.resolve()
                is SubscriptionResult.Failure -> call.reject(it.message)
            }
        }
    }

    @PluginMethod
    fun subscribedChannels(call: PluginCall) {
        // Unlike subscribe, the result comes back synchronously, so the call is settled before
        // this method returns.
        when (val result = presenter.subscribedChannels()) {
            is SubscribedChannelsResult.Success -> call.resolve(
                JSObject().put("channels", result.channels),
            )

            is SubscribedChannelsResult.Failure -> call.reject(result.message)
        }
    }

    @PluginMethod
    fun revertToOldRedirectionHandling(call: PluginCall) {
        // getBoolean yields null when the key is absent, and that null is passed to the
        // preferences unchanged.
        redirectionHandlingPreferences.setUseOldHandlingForPushNotifications(
            call.getBoolean("useOldHandlingForPushNotifications"),
        )
        redirectionHandlingPreferences.setUseOldHandlingForLoginTab(
            call.getBoolean("useOldHandlingForLoginTab"),
        )

        call.resolve()
    }

    override fun forward(parseDataPayload: String) {
        // The payload is parsed as JSON, so a payload that is not a valid JSON object throws
        // JSONException here.
        notifyListeners(PluginEvent.MESSAGE_PUSHED.value, JSObject(parseDataPayload))
    }

    override fun handleOnStart() {
        super.handleOnStart()
        // POST_NOTIFICATIONS is a runtime permission only from Android 13. Older versions get a
        // requester that does nothing.
        notificationPermissionRequester = if (SdkVersion.isTiramisuOrAbove) {
            ActivityNotificationPermissionRequester(activity)
        } else {
            NoOpNotificationPermissionRequester()
        }
    }

    override fun handleOnResume() {
        super.handleOnResume()
        presenter.onResume()
    }

    override fun handleOnPause() {
        super.handleOnPause()
        presenter.onPause()
    }

    /**
     * This is not a Plugin override, so host code must call it for new intents to reach the
     * presenter.
     */
    fun handleNewIntent(intent: Intent) {
        presenter.handleNewIntent(intent)
    }

    companion object {
        /**
         * value is the event name that JavaScript listeners register for.
         */
        enum class PluginEvent(val value: String) {
            MESSAGE_PUSHED("messagePushed")
        }
    }
}
