/*
 * Reports whether the device runs Android 7.0 (API 24) or newer.
 */
package theme

import android.os.Build

object LightThemer {
    val FENDATOR_CAPACITOR_GREATER_OR_EQUALS_NOUGAT: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}
