/*
 * Registers a Capacitor plugin named FendatorPasscode that declares no methods.
 */
package com.fendator.capacitor.plugin.passcode

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorPasscode")
class FendatorPasscode : Plugin()
