/*
 * Capacitor plugin whose one exposed method tells an AnalyticsPresenter that the web side is ready
 * for messages, then resolves the call with no data; the presenter is built from the bridge on
 * first use.
 */
package com.fendator.capacitor.plugin.analytics

import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.FendatorPlugin
import presenter.AnalyticsPresenter

@CapacitorPlugin(
    name = "FendatorAnalytics",
    permissions = []
)
class FendatorAnalytics : FendatorPlugin() {

    companion object {
        const val ANALYTICS_EVENT_SIMPLE = "analyticsTrackSimpleEvent"
        const val ANALYTICS_EVENT_ACTIVITY = "analyticsTrackActivity"
    }

    val presenter by lazy { AnalyticsPresenter(bridge) }

    @PluginMethod
    fun notifyReadyForMessages(call: PluginCall) {
        presenter.notifyReady()
        call.resolve()
    }
}
