/*
 * True on Android 13 and later, read at each access.
 */
package platform

import android.os.Build

object SdkVersion {
    val isTiramisuOrAbove: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
