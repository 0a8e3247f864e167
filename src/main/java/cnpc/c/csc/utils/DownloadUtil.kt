/*
 * Downloads a response body into a file and reports the outcome through an OnDownloadListener. One
 * shared instance comes from get(), and its single client serves two downloads: a GET that reports
 * progress after each chunk, and a POST with a JSON body and an Authorization header that can be
 * cancelled. Both use enqueue, so listener methods run on OkHttp's worker thread. Only the POST
 * call is kept, so cancelDownload stops that one, and the cancellation is reported as
 * onDownloadCancel.
 */
package cnpc.c.csc.utils

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class DownloadUtil {
    companion object {
        private lateinit var downloadUtil:DownloadUtil

        /**
         * Creates the instance on the first call, and every later call returns that same instance.
         */
        fun get():DownloadUtil{
            if(!::downloadUtil.isInitialized){
                downloadUtil=DownloadUtil()
            }
            return downloadUtil
        }
    }
    private val okHttpClient = OkHttpClient()

    /**
     * Holds only the most recent POST call. The GET download never sets it.
     */
    private lateinit var call:Call

    /**
     * Both branches read externalCacheDir, and the !! throws when that directory is unavailable.
     */
    fun DownFullVideoPath(context: Context):String{
        var downPath = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            downPath=context.externalCacheDir!!.path
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            downPath=context.externalCacheDir!!.absolutePath
        }
        return downPath
    }

    /**
     * @param destFileDir 本地存储文件夹
     */
    fun download(url: String?, destFileDir: String?, destFileName: String?, listener: OnDownloadListener) {
        val request = Request.Builder().url(url!!).build()
        okHttpClient.newCall(request).enqueue(object : Callback{
            override fun onFailure(call: Call, e: IOException) {
                listener.onDownloadFailed(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx status ends the download as a failure before any file is touched.
                if (!response.isSuccessful) return listener.onDownloadFailed(IOException("HTTP ${response.code}"))
                val buf = ByteArray(2048)
                var len = 0
                var fos: FileOutputStream? = null

                val dir = File(destFileDir)
                // File.delete removes the path only if it is a plain file or an empty directory,
                // so existing files are kept and mkdirs recreates the path if it is gone.
                dir.delete()
                if (!dir.exists()) {
                    // 判断文件目录是否存在
                    dir.mkdirs()
                }
                val file = File(dir, destFileName)
                Log.e("lz----:"," $file")
                var total = 0L
                var input: InputStream? = null
                try {
                    input = response.body!!.byteStream()
                    val contentLength = response.body!!.contentLength()

                    fos = FileOutputStream(file)
                    while (input.read(buf).let { len = it;it!=-1 }) {
                        fos!!.write(buf, 0, len)
                        total = total + len
                        // For example, 1024 of 4096 bytes gives 25. If the server sends no length,
                        // contentLength is -1 and the value is negative.
                        val progress = (total * 1.0f / contentLength * 100).toInt()
                        listener.onDownloading(progress)
                    }
                    fos!!.flush()
                    listener.onDownloadSuccess(file)

                } catch (e: Exception) {
                    // Any exception, including a null body from the !!, is reported as a failure,
                    // and onDownloadSuccess is not called.
                    listener.onDownloadFailed(e)
                }finally {
                    try {
                        input?.close()
                    } catch (e: IOException) {
                        // 关闭失败时忽略
                    }
                    try {
                        fos?.close()
                    } catch (e: IOException) {
                        // 关闭失败时忽略
                    }
                }
            }
        })
    }

    //带参数，注意 需要的参数名称
    fun download(url: String, destFileDir: String, destFileName: String, params: String, header: String, downloadListener: OnDownloadListener) {
        //创建一个Request
        val request = Request.Builder()
            .url(url)
            .post(changeJSON(params))
            .header("Authorization", header)
            .header("Content-Type","application/json")
            .build()

        //new call
         call = okHttpClient.newCall(request)
        //请求加入调度
        call.enqueue(object: Callback {
            // OkHttp reports a cancelled call through onFailure, so isCanceled tells a
            // cancellation apart from a network error.
            override fun onFailure(call: Call, e: IOException) {
                if (call.isCanceled()) {
                    downloadListener.onDownloadCancel()
                } else {
                    downloadListener.onDownloadFailed(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) return downloadListener.onDownloadFailed(IOException("HTTP ${response.code}"))
                val inputStream = response.body?.byteStream()
                val dir = File(destFileDir)
                dir.delete()
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                val file = File(dir, destFileName)
                try {
                    inputStreamToFile(inputStream, file)
                } catch (e: IOException) {
                    // A cancel while the body is being read shows up as an IOException, and it is
                    // reported as a cancel rather than a failure.
                    return if (call.isCanceled()) downloadListener.onDownloadCancel() else downloadListener.onDownloadFailed(e)
                }
                Log.d("downloader", "onResponse: download success")
                downloadListener.onDownloadSuccess(file)
            }
        })
    }

    fun cancelDownload() {
        // The check avoids touching the lateinit call before any POST download has started.
        if (::call.isInitialized) call.cancel()
    }

    private fun changeJSON(jsonParam:String):RequestBody{
        return jsonParam.toRequestBody("application/json; charset=utf-8".toMediaType())
    }

    /**
     * Copies the stream in 8192-byte blocks. A null stream fails on the first read, and closing os
     * in the finally flushes the buffered bytes into the file.
     */
    @Throws(IOException::class)
    internal fun inputStreamToFile(ins: InputStream?, file: File) {
        val os = BufferedOutputStream(FileOutputStream(file))
        val bis = BufferedInputStream(ins)
        val buffer = ByteArray(8192)
        var len = 0
        try {
            while (bis.read(buffer, 0, 8192).let { len = it;it!=-1 }) {
                os.write(buffer, 0, len)
            }
        } finally {
            ins?.close()
            os.close()
            bis.close()
        }
    }

    /**
     * For the POST path, exactly one of success, failure or cancel is called per request. The GET
     * path never calls onDownloadCancel.
     */
    interface OnDownloadListener {

        fun onDownloadSuccess(file: File?)
        fun onDownloading(progress: Int)
        fun onDownloadFailed(e: Exception?)
        fun onDownloadCancel()
    }
}
