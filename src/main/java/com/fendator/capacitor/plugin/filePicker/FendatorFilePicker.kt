/*
 * Registers a Capacitor plugin named FendatorFilePicker that declares no methods.
 */
package com.fendator.capacitor.plugin.filePicker

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorFilePicker")
class FendatorFilePicker : Plugin()
