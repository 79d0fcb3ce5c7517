package launch

import com.fendator.capacitor.plugin.analytics.FendatorAnalytics
import com.getcapacitor.Bridge

object PresenterProvider {
    /**
     * The bridge's FendatorAnalytics plugin, which holds the analytics presenter.
     */
    fun get(bridge: Bridge): FendatorAnalytics = bridge.getPlugin("FendatorAnalytics").instance as FendatorAnalytics
}
