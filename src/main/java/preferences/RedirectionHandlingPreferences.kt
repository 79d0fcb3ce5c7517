package preferences

import android.content.Context

/**
 * Whether the old handling of push notification and login tab redirections is switched on. Unset
 * means the new handling.
 */
interface RedirectionHandlingPreferences {
    fun setUseOldHandlingForPushNotifications(value: Boolean?)

    fun setUseOldHandlingForLoginTab(value: Boolean?)

    /** The push notification flag: new intents reach FendatorParse in onNewIntent. */
    fun isDeepLinkHandled(): Boolean

    /** The login tab flag. */
    fun isPushNotificationHandled(): Boolean

    /** The login tab flag. */
    fun isRedirectionHandlingEnabled(): Boolean
}

class DefaultRedirectionHandlingPreferences(private val store: PreferenceStore) : RedirectionHandlingPreferences {
    companion object {
        private const val PUSH_NOTIFICATIONS = "useOldHandlingForPushNotifications"
        private const val LOGIN_TAB = "useOldHandlingForLoginTab"

        fun create(context: Context): RedirectionHandlingPreferences =
            DefaultRedirectionHandlingPreferences(SharedPreferenceStore(context))
    }

    override fun setUseOldHandlingForPushNotifications(value: Boolean?) = store.putBoolean(PUSH_NOTIFICATIONS, value ?: false)

    override fun setUseOldHandlingForLoginTab(value: Boolean?) = store.putBoolean(LOGIN_TAB, value ?: false)

    override fun isDeepLinkHandled() = store.getBoolean(PUSH_NOTIFICATIONS, false)

    override fun isPushNotificationHandled() = store.getBoolean(LOGIN_TAB, false)

    override fun isRedirectionHandlingEnabled() = store.getBoolean(LOGIN_TAB, false)
}
