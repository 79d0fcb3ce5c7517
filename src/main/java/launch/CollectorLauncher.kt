package launch

import com.fendator.capacitor.plugin.FendatorPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object CollectorLauncher {
    /**
     * Starts the block in the owner's scope, or in the plugin's when no owner is given.
     */
    fun launch(plugin: FendatorPlugin, owner: CollectorOwner?, block: suspend CoroutineScope.() -> Unit): Job =
        (owner ?: plugin).collectorScope.launch(block = block)
}
