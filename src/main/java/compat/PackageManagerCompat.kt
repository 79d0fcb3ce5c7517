/*
 * Wraps PackageManager lookups so callers need not check the SDK level themselves.
 */
package compat

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

object PackageManagerCompat {
    fun getPackageInfo(packageManager: PackageManager, packageName: String, flags: Int): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, flags)
        }

    fun getLaunchIntentForPackage(packageManager: PackageManager, packageName: String): Intent? =
        packageManager.getLaunchIntentForPackage(packageName)
}
