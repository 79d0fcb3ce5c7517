/*
 * Looks up the FendatorParse plugin, giving null when it is absent or of another type.
 */
package parsing

import com.fendator.capacitor.plugin.parse.FendatorParse
import com.getcapacitor.Bridge

fun Bridge.getParsePlugin(): FendatorParse? = getPlugin("FendatorParse")?.instance as? FendatorParse
