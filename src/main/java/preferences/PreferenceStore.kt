/*
 * Stores booleans by key behind an interface, with one implementation backed by a private
 * SharedPreferences file. Its writes use apply, so they are saved in the background and not
 * awaited.
 */
package preferences

import android.content.Context

interface PreferenceStore {
    fun getBoolean(key: String, default: Boolean): Boolean

    fun putBoolean(key: String, value: Boolean)
}

class SharedPreferenceStore(context: Context) : PreferenceStore {
    private val preferences = context.getSharedPreferences("fendator_preferences", Context.MODE_PRIVATE)

    override fun getBoolean(key: String, default: Boolean) = preferences.getBoolean(key, default)

    override fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
