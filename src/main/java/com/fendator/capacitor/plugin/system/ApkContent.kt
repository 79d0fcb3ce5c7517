/*
 * Reads the running app's own signing certificate. The Factory builds an instance from a Context,
 * keeping its PackageManager and package name. getSignature asks PackageManagerCompat for that
 * package with GET_SIGNING_CERTIFICATES and returns the first APK content signer.
 */
package com.fendator.capacitor.plugin.system

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import compat.PackageManagerCompat

class ApkContent
    internal constructor(
        context: Context,
    ) {
        private val packageManager: PackageManager = context.packageManager
        private val packageName: String = context.packageName

        internal companion object Factory {

            fun create(context: Context) = ApkContent(context)
        }

        // Only index 0 of apkContentsSigners is returned. A null signingInfo throws
        // NullPointerException through the !!, and an empty signer array throws an index
        // exception; both are outside the declared exception.
        @Throws(PackageManager.NameNotFoundException::class)
        internal fun getSignature(): Signature =
            getPackageInfo().signingInfo!!.apkContentsSigners[0]

        @Throws(PackageManager.NameNotFoundException::class)
        private fun getPackageInfo(): PackageInfo =
            PackageManagerCompat.getPackageInfo(
                packageManager,
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            )
    }
