/*
 * Finds the bridge's tabs plugin, or null if it is missing or of another type.
 */
package tabbar

import com.fendator.capacitor.plugin.tabs.FendatorTabs
import com.getcapacitor.Bridge

fun Bridge.getTabsPlugin(): FendatorTabs? = getPlugin(FendatorTabs.PLUGIN_NAME)?.instance as? FendatorTabs
