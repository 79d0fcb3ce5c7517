/*
 * Registers a Capacitor plugin named FendatorDeepLink that declares no methods.
 */
package com.fendator.capacitor.plugin.deepLink

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorDeepLink")
class FendatorDeepLink : Plugin()
