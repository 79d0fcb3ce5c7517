package urls

import com.getcapacitor.Bridge

object OfflineUrls {
    /**
     * The local URL that the web view asks Capacitor for a file by, before the file's absolute path.
     */
    fun prefix(bridge: Bridge): String = bridge.localUrl + Bridge.CAPACITOR_FILE_START
}
