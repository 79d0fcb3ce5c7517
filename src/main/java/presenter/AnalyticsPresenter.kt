package presenter

import com.fendator.capacitor.plugin.FendatorPlugin
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject

/**
 * Sends analytics events to the page through FendatorAnalytics, holding them in order until the
 * page says it is ready.
 */
class AnalyticsPresenter(private val bridge: Bridge) {
    private val held = mutableListOf<Pair<String, JSObject>>()
    private var ready = false

    private val plugin: FendatorPlugin
        get() = bridge.getPlugin("FendatorAnalytics").instance as FendatorPlugin

    @Synchronized
    fun notifyReady() {
        ready = true
        held.forEach { (name, data) -> plugin.notifyListenersWrapper(name, data) }
        held.clear()
    }

    @Synchronized
    fun send(eventName: String, data: JSObject) {
        if (ready) plugin.notifyListenersWrapper(eventName, data) else held += eventName to data
    }
}
