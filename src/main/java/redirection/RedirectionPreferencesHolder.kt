/*
 * A holder that cannot be instantiated and only builds redirection preferences over the
 * SharedPreferences store. Both functions return a new instance on every call.
 */
package redirection

import android.content.Context
import preferences.DefaultRedirectionHandlingPreferences
import preferences.RedirectionHandlingPreferences

class RedirectionPreferencesHolder private constructor() {
    companion object Factory {
        fun create(context: Context): RedirectionHandlingPreferences = DefaultRedirectionHandlingPreferences.create(context)

        fun getPreferences(context: Context): RedirectionHandlingPreferences = create(context)
    }
}
