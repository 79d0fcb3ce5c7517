/*
 * Application subclass under Intune MAM. On onMAMCreate it turns cookies on, loads
 * capacitor.config.json through ConfigLoader and runs ConfigSetup unless the app id is
 * "playground". It also exposes a lazily built OkHttp client with an AuthInterceptor, which
 * MainActivity reuses for Coil.
 */
package com.fendator.capacitor.app

import android.webkit.CookieManager
import com.microsoft.intune.mam.client.app.MAMApplication
import common.ConfigLoader
import common.RequestHelper
import interceptor.AuthInterceptor
import okhttp3.OkHttpClient
import setup.ConfigSetup

@Suppress("unused")
class App : MAMApplication() {

    val httpClient by lazy {
        OkHttpClient.Builder().addInterceptor(AuthInterceptor()).build()
    }

    private val requestHelper by lazy { RequestHelper(httpClient, this) }

    private fun enableCookies() {
        CookieManager.getInstance().setAcceptCookie(true)
    }

    private fun loadCapacitorConfig() {
        assets.open("capacitor.config.json").use {
            ConfigLoader.load(it)
            // The early return still closes the asset stream, because it leaves the use block.
            if (ConfigLoader.appId == "playground") return
            ConfigSetup().setup(applicationContext)
        }
    }

    override fun onMAMCreate() {
        super.onMAMCreate()
        enableCookies()
        loadCapacitorConfig()
    }
}
