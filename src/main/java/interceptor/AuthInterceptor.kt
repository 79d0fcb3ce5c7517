package interceptor

import android.webkit.CookieManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the web view's cookies for the request's URL to a request that carries none.
 */
class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val cookies = CookieManager.getInstance().getCookie(request.url.toString())
        if (request.header("Cookie") != null || cookies.isNullOrEmpty()) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("Cookie", cookies).build())
    }
}
