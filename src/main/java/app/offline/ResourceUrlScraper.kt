/*
 * A single-method scraping contract plus a helper that reads a URL's extension.
 */
package app.offline

fun interface ResourceUrlScraper {
    fun extractResourceUrls(html: String): Set<String>

    companion object UrlHelper {
        fun getFileExtension(url: String): String? {
            val clean = url.substringBefore('?')
            val dot = clean.lastIndexOf('.')
            val slash = clean.lastIndexOf('/')
            return if (dot != -1 && dot > slash && dot < clean.length - 1) {
                clean.substring(dot + 1).lowercase()
            } else null
        }
    }
}
