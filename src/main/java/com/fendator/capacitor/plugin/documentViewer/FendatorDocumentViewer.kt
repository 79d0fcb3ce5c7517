/*
 * Registers a Capacitor plugin named FendatorDocumentViewer that declares no methods.
 */
package com.fendator.capacitor.plugin.documentViewer

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorDocumentViewer")
class FendatorDocumentViewer : Plugin()
