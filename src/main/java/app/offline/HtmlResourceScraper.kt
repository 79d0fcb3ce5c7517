/*
 * Pulls quoted attribute values out of HTML and keeps only https URLs without whitespace whose
 * extension, read by UrlHelper, is in the supported set; duplicates collapse in the returned set.
 */
package app.offline

class HtmlResourceScraper : ResourceUrlScraper {

    private val attributePattern: Regex by lazy {
        Regex("\\b\\w+=[\"']([^\"']+)[\"']")
    }

    private val httpUrlPattern: Regex by lazy {
        Regex("^https://\\S+$")
    }

    private val supportedExtensions = setOf("png", "jpg", "jpeg", "gif", "webp", "svg", "pdf")

    override fun extractResourceUrls(html: String): Set<String> =
        attributePattern.findAll(html)
            .map { it.groupValues[1] }
            .filter(::isSupportedLink)
            .toSet()

    private fun isSupportedLink(url: String): Boolean {
        if (!httpUrlPattern.containsMatchIn(url)) return false
        val ext = ResourceUrlScraper.UrlHelper.getFileExtension(url)
        // A null extension never equals an entry, so links without an extension are dropped.
        return supportedExtensions.any { ext.equals(it) }
    }
}
