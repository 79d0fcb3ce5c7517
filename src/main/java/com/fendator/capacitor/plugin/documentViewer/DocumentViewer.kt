package com.fendator.capacitor.plugin.documentViewer

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.fendator.capacitor.app.App
import com.getcapacitor.Bridge
import com.getcapacitor.Logger
import download.Downloader
import files.DefaultFileCreator
import java.io.File
import kotlin.concurrent.thread
import naming.FileNames
import okhttp3.OkHttpClient
import threading.MainThread

/**
 * Opens a document in another app with an ACTION_VIEW of its mime type.
 */
class DocumentViewer(private val activity: Activity, private val client: OkHttpClient) {
    companion object {
        fun create(bridge: Bridge) = DocumentViewer(bridge.activity, (bridge.activity.application as App).httpClient)
    }

    /**
     * With downloadFirst the document is fetched with the app's client (and so its cookies) into the
     * app's cache and that copy is opened through a content URI; a failed download opens the URL.
     * With showChooser the user picks the app each time.
     */
    fun open(url: String, downloadFirst: Boolean, showChooser: Boolean, mimeType: String) {
        if (!downloadFirst) return view(Uri.parse(url), showChooser, mimeType)
        thread(name = "document-download") {
            val uri = Downloader.download(url, client)?.let { download ->
                val file = DefaultFileCreator().write(download.bytes, File(activity.cacheDir, "documents"), FileNames.fromUrl(url) + ".pdf")
                FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            } ?: Uri.parse(url)
            MainThread.post { view(uri, showChooser, mimeType) }
        }
    }

    private fun view(uri: Uri, showChooser: Boolean, mimeType: String) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(if (showChooser) Intent.createChooser(intent, null) else intent)
        } catch (e: ActivityNotFoundException) {
            Logger.error("No app opens $mimeType", e)
        }
    }
}
