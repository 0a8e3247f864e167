/*
 * Runs asynchronous GET requests on a shared OkHttpClient and delivers each outcome, success or
 * failure, to a ResultCallback on the main thread.
 */
package cnpc.c.csc.utils

import android.os.Handler
import android.os.Looper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object OkHttpUtil {
    /**
     * Replaceable; each request uses whichever client is set when getAsync runs.
     */
    var client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun <T> getAsync(url: String, callback: ResultCallback<T>) {
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = deliver(request, callback, e, null)

            override fun onResponse(call: Call, response: Response) {
                val text = try {
                    // A non-2xx status becomes an IOException, use closes the response, and a null
                    // body is delivered as an empty string.
                    response.use { if (it.isSuccessful) it.body?.string() else throw IOException("HTTP ${it.code}") }
                } catch (e: IOException) {
                    return deliver(request, callback, e, null)
                }
                deliver(request, callback, null, text ?: "")
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> deliver(request: Request, callback: ResultCallback<T>, error: Exception?, text: String?) {
        mainHandler.post {
            if (error != null) callback.onError(request, error)
            else try {
                // The cast is unchecked. A body of the wrong type, or any exception thrown inside
                // onResponse, reaches onError instead.
                callback.onResponse(text as T)
            } catch (e: Exception) {
                callback.onError(request, e)
            }
        }
    }
}
