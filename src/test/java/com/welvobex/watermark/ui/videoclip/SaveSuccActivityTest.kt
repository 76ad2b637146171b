package com.welvobex.watermark.ui.videoclip

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.TextView
import com.welvobex.watermark.AppTest
import com.welvobex.watermark.R
import com.welvobex.watermark.TestSupport
import com.welvobex.watermark.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SaveSuccActivityTest : AppTest() {
    private fun open(path: String, funType: Int) = Screens.open(SaveSuccActivity::class.java,
        Intent().putExtra("filePath", path).putExtra("funType", funType).putExtra("format", "mov"))

    private fun text(a: SaveSuccActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun convertedVideoShowsPathAndFormatPlaysAndGoesHome() {
        val path = TestSupport.video()
        val a = open(path, 8)
        assertEquals("保存路径：\n文件管理$path", text(a, R.id.tv_preview_path))
        assertEquals("转换格式：mov", text(a, R.id.tv_preview_convertFormat))
        Screens.plays(a)
        a.findViewById<View>(R.id.btn_back_home).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun savedImageIsDrawnWithoutFormat() {
        val src = TestSupport.media("color=c=red:size=320x240", "sample.png")
        val a = open(src, 3)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_preview_convertFormat).visibility)
        assertEquals(BitmapFactory.decodeFile(src).getPixel(0, 0), Screens.drawn(a).getPixel(10, 10))
    }
}
