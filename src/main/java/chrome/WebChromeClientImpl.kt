/*
 * A Capacitor bridge chrome client that adds no behaviour of its own.
 */
package chrome

import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient

class WebChromeClientImpl(bridge: Bridge) : BridgeWebChromeClient(bridge)
