package links

import app.offline.ResourceUrlScraper
import com.getcapacitor.Bridge

fun interface LinkClassifier {
    fun classify(url: String, mimeType: String?): LinkType
}

/**
 * A link is a PDF document when its URL ends in .pdf or its mime type says so.
 */
class DefaultLinkClassifier : LinkClassifier {
    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun create(bridge: Bridge): LinkClassifier = DefaultLinkClassifier()
    }

    override fun classify(url: String, mimeType: String?): LinkType =
        if (ResourceUrlScraper.UrlHelper.getFileExtension(url) == "pdf" || mimeType == "application/pdf") {
            LinkType.Document.Pdf
        } else {
            LinkType.Other
        }
}
