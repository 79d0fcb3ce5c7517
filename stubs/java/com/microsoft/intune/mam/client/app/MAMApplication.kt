// Stand-in for the Intune MAM SDK's MAMApplication (a device management and sign-in service, not
// rebuilt here): a plain Application whose onCreate hands on to onMAMCreate, with no policy applied.
package com.microsoft.intune.mam.client.app

import android.app.Application

open class MAMApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        onMAMCreate()
    }

    open fun onMAMCreate() = Unit
}
