package start

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Keeps every script that the native side sends to a web view, in order (Robolectric keeps the last).
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    companion object {
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
    }
}
