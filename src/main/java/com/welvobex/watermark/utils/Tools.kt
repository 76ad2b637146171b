package com.welvobex.watermark.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.widget.Toast
import com.welvobex.watermark.ui.MyApplication

object Tools {
    private const val FAST_CLICK_GAP = 500L

    /** Time of the last click that was let through; starts so that the first click always passes. */
    private var lastClickTime = -FAST_CLICK_GAP

    @JvmStatic
    fun showToast(text: CharSequence?) {
        Toast.makeText(MyApplication.instance(), text, Toast.LENGTH_SHORT).show()
    }

    /** True when this click comes within 500 ms of the last click let through. */
    @JvmStatic
    fun isFastClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime < FAST_CLICK_GAP) return true
        lastClickTime = now
        return false
    }

    private fun clipboard() =
        MyApplication.instance().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /** The text of the primary clip, or null when there is none. */
    @JvmStatic
    fun pasteClipboard(): String? {
        val clip = clipboard().primaryClip ?: return null
        return if (clip.itemCount > 0) clip.getItemAt(0).text?.toString() else null
    }

    @JvmStatic
    fun clearClipboard() {
        val cm = clipboard()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cm.clearPrimaryClip()
        else cm.setPrimaryClip(ClipData.newPlainText("", ""))
    }

    /** Mainland mobile number: 11 digits, 1 then 3-9. */
    @JvmStatic
    fun isMobileNo(text: String?): Boolean = text != null && Regex("1[3-9]\\d{9}").matches(text)

    /** The extension without the dot, e.g. "mp4". */
    @JvmStatic
    fun getFormatName(path: String?): String = path?.substringAfterLast('/')?.substringAfterLast('.', "") ?: ""
}
