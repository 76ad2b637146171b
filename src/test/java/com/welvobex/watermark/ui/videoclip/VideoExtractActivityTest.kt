package com.welvobex.watermark.ui.videoclip

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.welvobex.watermark.AppTest
import com.welvobex.watermark.R
import com.welvobex.watermark.TestSupport
import com.welvobex.watermark.ui.WebActivity
import com.welvobex.watermark.utils.SharedPreferencesUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

class VideoExtractActivityTest : AppTest() {
    private fun open(url: String) =
        Robolectric.buildActivity(VideoExtractActivity::class.java, Intent().putExtra("url", url)).setup().get()

    /** Taps save and waits for the stats reply (the loading dialog closes). */
    private fun save(a: Activity): Intent? {
        a.findViewById<View>(R.id.btn_save).performClick()
        TestSupport.waitFor { !ShadowDialog.getLatestDialog().isShowing }
        return shadowOf(a).nextStartedActivity
    }

    @Test
    fun playerPlaysPausesSeeksAndBackLeavesFullScreen() {
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { mp, _ -> player = mp }
        val url = server.fileUrl("player.mp4")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(4000, 0))
        val a = open(url)
        TestSupport.createSurface(a.findViewById(R.id.cropFrameView))
        ShadowLooper.idleMainLooper()
        val bar = a.findViewById<SeekBar>(R.id.seekbar_control)
        assertEquals(4000, bar.max)
        assertEquals("00:04", a.findViewById<TextView>(R.id.tv_video_total).text)
        val play = a.findViewById<View>(R.id.iv_video_play)
        play.performClick()
        assertTrue(player!!.isPlaying)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        TestSupport.waitFor { a.findViewById<TextView>(R.id.tv_video_curProcess).text == "00:01" }
        play.performClick()
        assertFalse(player!!.isPlaying)
        bar.progress = 2500
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        assertEquals(2500, player!!.currentPosition)

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        a.findViewById<View>(R.id.iv_fillScreen).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        assertEquals(View.GONE, a.findViewById<View>(R.id.include_title).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_save).visibility)
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.include_title).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_save).visibility)
        assertFalse(a.isFinishing)
    }

    @Test
    fun saveDownloadsTheVideoAndOpensSaveSucc() {
        val user = TestSupport.login("13800009101")
        val served = File(server.filesDir, "extract_${System.nanoTime()}.mp4")
        File(TestSupport.video()).copyTo(served)
        try {
            val next = save(open(server.fileUrl(served.name)))!!
            assertEquals(SaveSuccActivity::class.java.name, next.component!!.className)
            assertEquals(1, next.getIntExtra("funType", 0))
            assertArrayEquals(served.readBytes(), File(next.getStringExtra("filePath")!!).readBytes())
            val stats = server.received("appStats").last { it["user_id"] == user.id.toString() }
            assertEquals(listOf("1", "4", user.token), listOf(stats["function_type"], stats["stats_type"], stats["token"]))
        } finally {
            served.delete()
        }
    }

    @Test
    fun saveRefusedOpensPurchasePageOrToasts() {
        val user = TestSupport.login("13800009102")
        val a = open(server.fileUrl("none.mp4"))
        server.user(user.id).freeTimes = 0
        val web = save(a)!!
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        val md5 = MessageDigest.getInstance("MD5").digest(user.token.toByteArray()).joinToString("") { "%02x".format(it) }
        assertTrue(web.getStringExtra("url")!!.endsWith("&user_id=${user.id}&mdtk=$md5&from_fun=1"))
        assertEquals("非会员且无免费次数", ShadowToast.getTextOfLatestToast())

        SharedPreferencesUtils.setUserBean(user.copy(token = "bad"))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        save(a)
        assertEquals("未登录或token失效", ShadowToast.getTextOfLatestToast())

        SharedPreferencesUtils.setUserBean(user)
        server.user(user.id).frozen = true
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(null, save(a))
        assertEquals("账户被冻结", ShadowToast.getTextOfLatestToast())
    }
}
