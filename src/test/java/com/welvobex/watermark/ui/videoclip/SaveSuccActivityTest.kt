/*
 * Tests the screen shown after a save. For a converted video (type 8) it shows the path and the
 * format extra, plays, goes home, and releases its player and timers when destroyed. For an image
 * (type 3) it draws the picture and hides the format line.
 */
package com.welvobex.watermark.ui.videoclip

import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import com.welvobex.watermark.AppTest
import com.welvobex.watermark.R
import com.welvobex.watermark.TestSupport
import com.welvobex.watermark.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

class SaveSuccActivityTest : AppTest() {
    private fun open(path: String, funType: Int) = Screens.open(SaveSuccActivity::class.java,
        Intent().putExtra("filePath", path).putExtra("funType", funType).putExtra("format", "mov"))

    private fun text(a: SaveSuccActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun convertedVideoShowsPathAndFormatPlaysGoesHomeAndIsReleasedOnLeaving() {
        var player: MediaPlayer? = null
        // Captures the player the activity creates, so its state can be checked after the screen
        // is destroyed.
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        val path = TestSupport.video()
        val timers = Screens.timers()
        val a = open(path, 8)
        assertEquals("保存路径：\n文件管理$path", text(a, R.id.tv_preview_path))
        assertEquals("转换格式：mov", text(a, R.id.tv_preview_convertFormat))
        Screens.plays(a)
        a.findViewById<View>(R.id.btn_back_home).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        Screens.leavingStopsTimers(a, timers)
        // END is the shadow player's state after release(), so destroying the screen must release
        // it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun savedImageIsDrawnWithoutFormat() {
        val src = TestSupport.media("color=c=red:size=320x240", "sample.png")
        val a = open(src, 3)
        // The format extra is passed here too, yet for an image the format line must be hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_preview_convertFormat).visibility)
        assertEquals(BitmapFactory.decodeFile(src).getPixel(0, 0), Screens.drawn(a).getPixel(10, 10))
    }
}
