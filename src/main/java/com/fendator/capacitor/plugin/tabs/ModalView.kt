/*
 * show builds the dialog's views in code and loads the URL. It then records itself as the open
 * instance and resolves the call at once with its callbackId as tabId, before any page event. The
 * web view and chrome clients turn page loads and errors into events. They also answer file
 * chooser, camera and location requests from the app's own permissions. Dismissal, by close or
 * otherwise, clears the instance, cancels a pending file chooser, removes the modal from the
 * plugin's modalViews and sends CLOSED.
 */
package com.fendator.capacitor.plugin.tabs

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Base64
import android.view.Gravity
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.fendator.capacitor.plugin.tabs.FendatorTabs.TabEvent

/**
 * A full-screen dialog over the activity: a title bar with a close control, the title and a right
 * button, over a web view that shows the tab's page. Its events go to the page through
 * FendatorTabs.sendEvent with the opening call's id as tabId.
 */
class ModalView(
    private val plugin: FendatorTabs,
    private val pickFileCallbackName: String,
) {
    companion object {
        /** The open modal, null once it is closed. */
        var instance: ModalView? = null
            private set
    }

    /**
     * These lateinit fields are assigned in show; calling setTitle, setRightButton or close before
     * show throws.
     */
    private lateinit var call: PluginCall
    private lateinit var dialog: Dialog
    private lateinit var webView: WebView
    private lateinit var titleView: TextView
    private lateinit var rightButton: Button
    /**
     * The page's pending file chooser callback, held until a file is picked or the modal closes.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    fun getWebView() = webView

    @SuppressLint("SetJavaScriptEnabled")
    fun show(call: PluginCall, userAgent: String) {
        // A missing url rejects the call before any view is built or the instance is set.
        val url = call.getString("url") ?: return call.reject("`url` not provided")
        this.call = call
        val activity = plugin.activity
        titleView = TextView(activity).apply {
            text = call.getString("title").orEmpty()
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER
        }
        rightButton = Button(activity).apply {
            // Invisible rather than gone, so it keeps its space in the bar until setRightButton
            // shows it.
            visibility = Button.INVISIBLE
            setOnClickListener { send(TabEvent.BUTTON_PRESSED, JSObject()) }
        }
        val closeButton = Button(activity).apply {
            text = "Close"
            setOnClickListener { close() }
        }
        val titleBar = LinearLayout(activity).apply {
            setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE))
            gravity = Gravity.CENTER_VERTICAL
            addView(closeButton)
            addView(titleView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(rightButton)
        }
        webView = WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.userAgentString = userAgent
            webViewClient = ModalWebViewClient()
            webChromeClient = ModalChromeClient()
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleBar)
            // Zero height with weight 1 lets the web view fill everything below the title bar.
            addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        // A full-screen theme without a title bar, so the dialog covers the activity.
        dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(content)
            // Runs on every dismissal, including back presses, so the cleanup lives there and not
            // in close.
            setOnDismissListener { onDismissed() }
            show()
        }
        // Registered only after the views and dialog exist.
        instance = this
        webView.loadUrl(url)
        // Resolved as soon as loading starts; later events reach the page through sendEvent with
        // this same call.
        call.resolve(JSObject().put("tabId", call.callbackId))
        plugin.requestPermissionsIfNeeded(url, call)
    }

    /**
     * Posted to the main thread, where the view may be touched.
     */
    fun setTitle(title: String) = plugin.bridge.executeOnMainThread { titleView.text = title }

    fun setRightButton(item: JSObject) {
        // The icon is Base64 image data. When present it becomes the button's background with no
        // text; otherwise the title is shown. Input that is not valid Base64 makes decode throw.
        val icon = item.getString("icon")?.let { Base64.decode(it, Base64.DEFAULT) }
        rightButton.text = if (icon == null) item.getString("title") else ""
        rightButton.background = icon?.let { BitmapDrawable(rightButton.resources, BitmapFactory.decodeByteArray(it, 0, it.size)) }
        rightButton.visibility = Button.VISIBLE
    }

    fun close() = plugin.bridge.executeOnMainThread { dialog.dismiss() }

    /** Answers the page's file chooser with the picked file, or with none. */
    fun onFilePicked(uri: Uri?) {
        // A null uri passes null, which tells the page that nothing was picked.
        filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        // Cleared so the same callback is not answered twice.
        filePathCallback = null
    }

    private fun onDismissed() {
        // Compared by identity, so a newer modal that already took instance keeps it.
        if (instance === this) instance = null
        // Answers any pending file chooser with nothing, since the page would otherwise wait on
        // it.
        onFilePicked(null)
        plugin.modalViews.remove(call.callbackId)
        send(TabEvent.CLOSED, JSObject())
    }

    private fun send(event: TabEvent, result: JSObject) = FendatorTabs.sendEvent(call, event, result)

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(plugin.context, permission) == PackageManager.PERMISSION_GRANTED

    private inner class ModalWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) =
            send(TabEvent.LOAD_STARTED, JSObject().put("url", url))

        override fun onPageFinished(view: WebView?, url: String?) = send(TabEvent.LOAD_FINISHED, JSObject().put("url", url))

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Subresource errors are ignored; a null request still reports.
            if (request?.isForMainFrame == false) return
            send(TabEvent.LOAD_ERROR, JSObject().put("url", request?.url?.toString()).put("message", error?.description?.toString()))
        }
    }

    private inner class ModalChromeClient : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView?,
            callback: ValueCallback<Array<Uri>>?,
            params: FileChooserParams?,
        ): Boolean {
            // A chooser still pending is answered with nothing before the new callback replaces
            // it.
            filePathCallback?.onReceiveValue(null)
            filePathCallback = callback
            // With no params the method returns false and starts nothing.
            plugin.startActivityForResult(call, params?.createIntent() ?: return false, pickFileCallbackName)
            return true
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            // Only video capture is granted, and only when the app holds CAMERA. A request for
            // camera and microphone grants just the camera, and one for the microphone alone is
            // denied.
            val granted = request.resources.filter {
                (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE && isGranted(Manifest.permission.CAMERA))
            }
            if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            // Either location permission allows the origin. Passing false for retain means the
            // answer is not remembered, so the prompt can come again.
            callback?.invoke(origin, isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION), false)
        }
    }
}
