/*
 * Streams one HTTP download into a file named after the URL's last path segment, using the one
 * OkHttpClient of the lazily created singleton. download returns at once, and OkHttp's callback
 * thread does the copy. Each listener call is posted to the main looper through mainHandler, so
 * progress, success and failure arrive in order on the main thread.
 */
package com.welvobex.watermark.utils

import android.os.Handler
import android.os.Looper
import com.welvobex.watermark.listener.IOnDownloadListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * Downloads a URL into a folder under the URL's file name; every callback runs on the main thread.
 */
class DownloadUtils private constructor() {
    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun download(url: String, dirPath: String, listener: IOnDownloadListener) {
        // A URL that doesn't parse fails through a post, so the listener is called after download
        // returns, never inside it.
        val httpUrl = HttpUrl.parse(url)
        if (httpUrl == null) {
            mainHandler.post { listener.onDownloadFailed() }
            return
        }
        // A URL ending in "/" has an empty last segment, so the file gets a timestamped name
        // instead.
        val name = httpUrl.pathSegments().last().ifEmpty { "download_" + System.currentTimeMillis() }
        client.newCall(Request.Builder().url(httpUrl).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { listener.onDownloadFailed() }
            }

            override fun onResponse(call: Call, response: Response) {
                val file = File(dirPath, name)
                try {
                    response.use {
                        val body = it.body()
                        // Non-2xx replies go to the catch just like I/O errors, so they fail the
                        // same way.
                        if (!it.isSuccessful || body == null) throw IOException("HTTP " + it.code())
                        val total = body.contentLength()
                        file.parentFile?.mkdirs()
                        body.byteStream().use { input ->
                            file.outputStream().use { output ->
                                val buffer = ByteArray(8192)
                                var done = 0L
                                var lastPercent = -1
                                while (true) {
                                    val n = input.read(buffer)
                                    if (n == -1) break
                                    output.write(buffer, 0, n)
                                    done += n
                                    // Percent is posted only when it changes; for a total of 1000,
                                    // 250 bytes done gives 25. Without a content length it stays
                                    // -1 and is posted once.
                                    val percent = if (total > 0) (done * 100 / total).toInt() else -1
                                    if (percent != lastPercent) {
                                        lastPercent = percent
                                        mainHandler.post { listener.onDownloading(percent) }
                                    }
                                }
                            }
                        }
                    }
                    mainHandler.post { listener.onDownloadSuccess(file.absolutePath) }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Removes a partly written file so that a failed download leaves nothing at
                    // the target path.
                    file.delete()
                    mainHandler.post { listener.onDownloadFailed() }
                }
            }
        })
    }

    companion object {
        private val INSTANCE by lazy { DownloadUtils() }

        @JvmStatic
        fun getInstance(): DownloadUtils = INSTANCE
    }
}
