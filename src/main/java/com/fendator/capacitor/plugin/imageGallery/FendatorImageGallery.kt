/*
 * Registers a Capacitor plugin named FendatorImageGallery that declares no methods.
 */
package com.fendator.capacitor.plugin.imageGallery

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorImageGallery")
class FendatorImageGallery : Plugin()
