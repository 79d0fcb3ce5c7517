package setup

import android.content.Context
import common.ConfigLoader
import push.PushService

class ConfigSetup {
    /**
     * Sets up the push service client for the app named in the config.
     */
    fun setup(context: Context) {
        PushService.initialize(context, ConfigLoader.appId.orEmpty())
    }
}
