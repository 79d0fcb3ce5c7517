package download

import okhttp3.OkHttpClient
import okhttp3.Request

object Downloader {
    class Result(val bytes: ByteArray)

    /**
     * Fetches the URL with the client; null when the request fails or the answer is not a success.
     */
    fun download(url: String, client: OkHttpClient): Result? = try {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.isSuccessful) Result(response.body!!.bytes()) else null
        }
    } catch (e: Exception) {
        null
    }
}
