package threading

import android.content.Context
import android.os.Handler
import android.os.Looper

object MainThread {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs the block later on the main thread; the context, where given, names whose main thread.
     */
    fun post(context: Context? = null, block: () -> Unit) {
        val target = context?.let { Handler(it.mainLooper) } ?: handler
        target.post(block)
    }
}
