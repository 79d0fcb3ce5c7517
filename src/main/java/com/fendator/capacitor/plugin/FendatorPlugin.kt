package com.fendator.capacitor.plugin

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import launch.CollectorOwner

/**
 * A plugin with a coroutine scope on the main thread that ends when the plugin is destroyed.
 */
abstract class FendatorPlugin : Plugin(), CollectorOwner {
    override val collectorScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun notifyListenersWrapper(eventName: String, data: JSObject) = notifyListeners(eventName, data)

    override fun handleOnDestroy() {
        collectorScope.cancel()
        super.handleOnDestroy()
    }
}
