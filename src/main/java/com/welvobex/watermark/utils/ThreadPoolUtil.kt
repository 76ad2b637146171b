package com.welvobex.watermark.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.welvobex.watermark.listener.ISingleCallback
import java.util.concurrent.Executors

object ThreadPoolUtil {
    /** Padding at each end of the thumbnail strip. */
    @JvmField
    val RECYCLER_VIEW_PADDING = ScreenUtils.dp2px(35)

    /** Width of the thumbnail strip between its paddings; ten thumbnails fill it. */
    @JvmField
    val VIDEO_FRAMES_WIDTH = ScreenUtils.getScreenWidth() - RECYCLER_VIEW_PADDING * 2

    private val executor = Executors.newCachedThreadPool()

    /**
     * Off the main thread, takes [count] frames evenly spaced from [startMs] towards [endMs] and hands
     * each, scaled to a strip thumbnail, to [callback] with the interval between frames in ms.
     * Frames that can't be decoded are skipped.
     */
    @JvmStatic
    fun shootVideoThumbInBackground(context: Context, uri: Uri, count: Int, startMs: Long, endMs: Long,
                                    callback: ISingleCallback<Bitmap, Int>) {
        executor.execute {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                val interval = if (count > 0) (endMs - startMs) / count else 0L
                val thumbWidth = maxOf(VIDEO_FRAMES_WIDTH / 10, 1)
                for (i in 0 until count) {
                    val frame = retriever.getFrameAtTime((startMs + i * interval) * 1000,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: continue
                    val thumbHeight = maxOf(thumbWidth * frame.height / maxOf(frame.width, 1), 1)
                    val thumb = Bitmap.createScaledBitmap(frame, thumbWidth, thumbHeight, false)
                    if (thumb != frame) frame.recycle()
                    callback.onSingleCallback(thumb, interval.toInt())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                retriever.release()
            }
        }
    }
}
