/*
 * Reads the application's display metrics on each call; dp2px adds 0.5 to round, so 35 dp at
 * density 2.75 gives 96 px.
 */
package com.welvobex.watermark.utils

import com.welvobex.watermark.ui.MyApplication

object ScreenUtils {
    private fun metrics() = MyApplication.instance().resources.displayMetrics

    @JvmStatic
    fun dp2px(dp: Int): Int = (dp * metrics().density + 0.5f).toInt()

    @JvmStatic
    fun getScreenWidth(): Int = metrics().widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = metrics().heightPixels
}
