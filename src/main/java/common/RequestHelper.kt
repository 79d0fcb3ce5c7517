/*
 * Holds an HTTP client and a context, with no members of its own.
 */
package common

import android.content.Context
import okhttp3.OkHttpClient

class RequestHelper(private val client: OkHttpClient, private val context: Context)
