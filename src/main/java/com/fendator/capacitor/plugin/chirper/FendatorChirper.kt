/*
 * Registers a Capacitor plugin named FendatorChirper that declares no methods.
 */
package com.fendator.capacitor.plugin.chirper

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorChirper")
class FendatorChirper : Plugin()
