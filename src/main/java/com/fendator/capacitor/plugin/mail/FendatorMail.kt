/*
 * Registers a Capacitor plugin named FendatorMail that declares no methods.
 */
package com.fendator.capacitor.plugin.mail

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorMail")
class FendatorMail : Plugin()
