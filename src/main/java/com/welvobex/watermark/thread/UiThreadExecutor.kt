package com.welvobex.watermark.thread

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

object UiThreadExecutor {
    private val handler = Handler(Looper.getMainLooper())

    /** Runs [runnable] on the main thread after [delayMs]; [id] tags the posted task. */
    @JvmStatic
    fun runTask(id: String, runnable: Runnable, delayMs: Long) {
        handler.postAtTime(runnable, id, SystemClock.uptimeMillis() + delayMs)
    }
}
