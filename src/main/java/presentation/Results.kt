/*
 * These are the answers the presenter gives for subscription changes and channel reads: success,
 * or failure with a message.
 */
package presentation

import com.getcapacitor.JSArray

sealed class SubscriptionResult {
    object Success : SubscriptionResult()

    data class Failure(val message: String) : SubscriptionResult()
}

sealed class SubscribedChannelsResult {
    data class Success(val channels: JSArray) : SubscribedChannelsResult()

    data class Failure(val message: String) : SubscribedChannelsResult()
}
