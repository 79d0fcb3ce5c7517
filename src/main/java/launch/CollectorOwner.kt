package launch

import kotlinx.coroutines.CoroutineScope

/**
 * Whatever owns a collector: collectors run in its scope and end with it.
 */
interface CollectorOwner {
    val collectorScope: CoroutineScope
}
