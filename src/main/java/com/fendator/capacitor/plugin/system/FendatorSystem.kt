/*
 * Capacitor plugin that exposes system actions to JS. These cover orientation switching, status
 * bar height with immersive mode, a phone or tablet idiom, and the signing-key fingerprint with
 * the package name. It also blocks or allows screenshots and opens tel: URLs. The screenshot
 * choice is stored in preferences and applied to the window through FLAG_SECURE, so
 * applyScreenshotSetting can re-apply it from any AppCompatActivity. Dial requests try ACTION_DIAL
 * first, then a package launch intent.
 */
package com.fendator.capacitor.plugin.system

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.WindowManager
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.R
import compat.PackageManagerCompat
import crypto.SignatureHasher
import preferences.PreferenceStore
import preferences.SharedPreferenceStore

@CapacitorPlugin(name = "FendatorSystem", permissions = [])
class FendatorSystem : Plugin() {

    /**
     * Set once in load from the orientation the activity had requested at that moment.
     * forcePortrait and allowAnyOrientation change orientation only when this is true, so
     * activities not started in portrait are left alone.
     */
    var isPortraitDevice = false

    /**
     * Lazy, so the activity is read only on the first signature request, after the plugin has
     * loaded.
     */
    private val apkContent by lazy { ApkContent.create(activity) }

    override fun load() {
        super.load()
        isPortraitDevice = activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    @PluginMethod
    fun forcePortrait(call: PluginCall) {
        if (isPortraitDevice) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        call.resolve()
    }

    @PluginMethod
    fun allowAnyOrientation(call: PluginCall) {
        if (isPortraitDevice) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
        call.resolve()
    }

    @PluginMethod
    fun getStatusBarInfo(call: PluginCall) {
        // The call resolves first, with height null when no value is stored, so JS always gets an
        // answer whether or not immersive mode is entered.
        val result = JSObject().put("height", statusBarHeight)
        call.resolve(result)

        // Immersive mode is entered only once a height is known. The cast throws
        // ClassCastException if the bridge's activity is not MainActivity.
        if (statusBarHeight == null) {
           return
        }

        val mainActivity = bridge.activity as MainActivity
        // Window changes must run on the UI thread, and Capacitor plugin methods are not invoked
        // on it by default.
        mainActivity.runOnUiThread {
            mainActivity.enterImmersiveMode()
        }
    }

    @PluginMethod
    fun getUserInterfaceIdiom(call: PluginCall) {
        val result = JSObject()

        result.put(
            "idiom",
            if (activity.resources.getBoolean(R.bool.isPhone)) {
                "phone"
            } else {
                "tablet"
            },
        )

        call.resolve(result)
    }

    @PluginMethod
    fun getWellKnownConfigOptions(call: PluginCall) {
        val signingKeySignature: String =
            try {
                // NameNotFoundException and the null or index errors from ApkContent are all
                // caught, logged and turned into a rejection. The return leaves the method, so the
                // call is never also resolved.
                val signature = apkContent.getSignature()

                // The signature bytes are fingerprinted by SignatureHasher with ':' between parts,
                // then upper-cased.
                SignatureHasher.fingerprint(signature.toByteArray(), ":").uppercase()
            } catch (e: Exception) {
                e.printStackTrace()
                call.reject("Failed to retrieve signature")
                return
            }

        val result =
            JSObject()
                .apply {
                    put(
                        "androidSigningKeySignature",
                        signingKeySignature,
                    )
                    put("androidPackageName", activity.packageName)
                }
        call.resolve(result)
    }

    @PluginMethod
    fun setScreenshotsEnabled(call: PluginCall) {
        // A missing 'enable' value defaults to false, which disables screenshots.
        val enable = call.getBoolean(KEY_SCREENSHOT_ENABLED) ?: false

        // The preference stores the inverse, so an absent preference, read with default false,
        // means screenshots are allowed. It is written before applyScreenshotSetting reads it
        // back.
        getPreferences(activity).putBoolean(
            PREF_DISABLE_SCREENSHOTS,
            !enable,
        )
        applyScreenshotSetting(activity)

        call.resolve()
    }

    /**
     * Both methods resolve at once and have no effect on Android.
     */
    @PluginMethod
    fun disableScrolling(call: PluginCall) = call.resolve()

    @PluginMethod
    fun updateStatusBarColor(call: PluginCall) = call.resolve()

    @PluginMethod
    fun openTelephoneUrl(call: PluginCall) {
        val url = call.getString("url")
        if (url == null) {
            call.reject("Must provide a url to open")
            return
        }

        if (!url.startsWith("tel:")) {
            call.reject("Must provide a telephone url")
            return
        }

        // completed is false only when both the dial intent and the fallback launch failed.
        val successful = fireDialerIntent(url)
        val result = JSObject()
        result.put("completed", successful)
        call.resolve(result)
    }

    @VisibleForTesting
    fun fireDialerIntent(url: String): Boolean {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call. Any
        // exception from starting it, such as ActivityNotFoundException, falls through to
        // fireFallbackIntent.
        val dialIntent =
            Intent(
                Intent.ACTION_DIAL,
                Uri.parse(url),
            )
        return try {
            fireIntentFromActivity(dialIntent)
            true
        } catch (err: Exception) {
            fireFallbackIntent(url)
        }
    }

    @VisibleForTesting
    fun fireFallbackIntent(url: String): Boolean {
        // The whole URL is used as the package name to look up. If a launch intent is found, the
        // URL is set as its data. Any exception from starting it yields false.
        val launchIntent = getLaunchIntentForPackage(url)
        return try {
            fireIntentFromActivity(launchIntent)
            true
        } catch (err: Exception) {
            false
        }
    }

    @VisibleForTesting
    fun getLaunchIntentForPackage(url: String) =
        PackageManagerCompat
            .getLaunchIntentForPackage(
                activity.packageManager,
                url,
            )?.apply {
                data = Uri.parse(url)
            }

    @VisibleForTesting
    @Throws(IllegalStateException::class)
    fun fireIntentFromActivity(intent: Intent?) {
        activity.startActivity(intent)
    }

    companion object {
        const val KEY_SCREENSHOT_ENABLED = "enable"
        const val PREF_DISABLE_SCREENSHOTS = "PREF_DISABLE_SCREENSHOTS"

        /**
         * Mutable, process-wide values kept in the companion. getStatusBarInfo treats a null
         * statusBarHeight as unknown.
         */
        var statusBarHeight: Int? = null
        var screenDensity: Float? = null

        private fun setSecureFlag(
            block: Boolean,
            activity: AppCompatActivity,
        ) {
            // FLAG_SECURE makes the system treat the window content as secure, which blocks
            // screenshots of it.
            if (block) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                // Clears the flag on the window.
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }

        /**
         * A new SharedPreferenceStore is built on every call, so the write in
         * setScreenshotsEnabled and the read here go through separate instances.
         */
        fun getPreferences(context: Context): PreferenceStore =
            SharedPreferenceStore(context)

        /**
         * Kept in the companion, so it needs only an activity, not a plugin instance. With no
         * stored preference it clears FLAG_SECURE.
         */
        fun applyScreenshotSetting(activity: AppCompatActivity) {
            // On Android, use the Activity instance for access to resources.

            val screenshotsAreDisabled =
                getPreferences(activity)
                    .getBoolean(
                        PREF_DISABLE_SCREENSHOTS,
                        false,
                    )

            // The preference is read on the calling thread; only the window flag change is posted
            // to the UI thread.
            activity.runOnUiThread {
                setSecureFlag(
                    screenshotsAreDisabled,
                    activity,
                )
            }
        }
    }
}
