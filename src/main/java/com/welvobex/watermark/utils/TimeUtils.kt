package com.welvobex.watermark.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {
    /** Milliseconds as mm:ss, or HH:mm:ss from one hour on. */
    @JvmStatic
    fun formatTime(ms: Long): String {
        val total = ms / 1000
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%02d:%02d", m, s)
    }

    @JvmStatic
    fun formatTime(ms: Int): String = formatTime(ms.toLong())

    /** "mm:ss" or "HH:mm:ss" back to whole seconds. */
    @JvmStatic
    fun returnSeconde(time: String): Int =
        time.split(":").fold(0) { acc, part -> acc * 60 + part.trim().toInt() }

    @JvmStatic
    fun stampToDate(ms: Long, pattern: String): String = SimpleDateFormat(pattern).format(Date(ms))

    /** False only when the day stored on the last exit is today. */
    @JvmStatic
    fun isTodayFirstLogin(): Boolean =
        SimpleDateFormat("yyyy-MM-dd").format(Date()) != SharedPreferencesUtils.getLastTime()
}
