/*
 * Receives OkHttpUtil outcomes on the main thread: an error or a value.
 */
package cnpc.c.csc.utils

import okhttp3.Request

abstract class ResultCallback<T> {
    abstract fun onError(request: Request, exception: Exception)

    abstract fun onResponse(response: T)
}
