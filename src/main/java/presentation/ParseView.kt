package presentation

fun interface ParseView {
    /** Hands a pushed message's JSON payload to the page. */
    fun forward(parseDataPayload: String)
}
