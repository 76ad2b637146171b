/*
 * Holds Screens, the helpers shared by the screens that play a result and save it, and tests the
 * extract screen that plays a video from a URL. Screens.save taps save and returns whatever screen
 * was started once the loading dialog closes. refusals walks the stub server through no free
 * saves, a frozen account, a bad token and a failing endpoint. leavingStopsTimers toggles play
 * three times, destroys the screen and waits for the Timer thread count to fall back. The extract
 * tests cover play, pause, seek and full screen, downloading on save, and the same refusals.
 */
package com.welvobex.watermark.ui.videoclip

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.welvobex.watermark.*
import com.welvobex.watermark.ui.WebActivity
import com.welvobex.watermark.ui.model.UserBean
import com.welvobex.watermark.utils.MD5Util
import com.welvobex.watermark.utils.ScreenUtils
import com.welvobex.watermark.utils.SharedPreferencesUtils
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.TimeUnit.SECONDS

/** Shared by the tests of the screens that play a result and save it (extract, preview, saved). */
internal object Screens {
    /**
     * clearNextStartedActivities drops whatever setup started, such as a permission request, so
     * later reads of nextStartedActivity see only what the test caused.
     */
    fun <T : Activity> open(cls: Class<T>, extras: Intent): T =
        Robolectric.buildActivity(cls, extras).setup().get().also { shadowOf(it).clearNextStartedActivities() }

    /** Taps save and waits for the stats reply (the loading dialog closes). */
    fun save(a: Activity): Intent? {
        // A second of idle first keeps the tap outside the fast-click window of any earlier tap.
        ShadowLooper.idleMainLooper(1, SECONDS)
        a.findViewById<View>(R.id.btn_save).performClick()
        TestSupport.waitFor { !ShadowDialog.getLatestDialog().isShowing }
        // Null when the refusal only shows a toast.
        return shadowOf(a).nextStartedActivity
    }

    /** Status 2 toasts and opens the purchase page; 4 (frozen) and 3 (bad token) toast. */
    fun refusals(a: Activity, user: UserBean, funType: Int) {
        // A new user has no VIP time, so with zero free saves the stats check answers status 2.
        TestSupport.server.user(user.id).freeTimes = 0
        val web = save(a)!!
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        // The purchase URL must end with the user id, the MD5 of the token and the function type.
        assertTrue(web.getStringExtra("url")!!.endsWith("&user_id=${user.id}&mdtk=${MD5Util.string2MD5(user.token)}&from_fun=$funType"))
        assertEquals("非会员且无免费次数", ShadowToast.getTextOfLatestToast())
        // The stub checks frozen before the free-save count, so status 4 now wins although no
        // saves are left.
        TestSupport.server.user(user.id).frozen = true
        assertNull(save(a))
        assertEquals("账户被冻结", ShadowToast.getTextOfLatestToast())
        // Replaces the stored token, so the server's token match fails and gives status 3.
        SharedPreferencesUtils.setUserBean(user.apply { token = "bad" })
        assertNull(save(a))
        assertEquals("未登录或token失效", ShadowToast.getTextOfLatestToast())
        TestSupport.server.failing += "appStats" // the server is down: the loading dialog closes and the failure is told
        // Resetting first makes sure the toast checked next comes from this save.
        ShadowToast.reset()
        assertNull(save(a))
        assertNotNull(ShadowToast.getTextOfLatestToast())
    }

    /** Live progress timers (java.util.Timer threads). */
    fun timers() = Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") }

    /** Play, pause and play again, then leaving the screen: no timer is left of those it started ([before]: the count before). */
    fun leavingStopsTimers(a: Activity, before: Int, play: Int = R.id.iv_video_play) {
        // Three taps, one second apart: play, pause and play again.
        repeat(3) {
            ShadowLooper.idleMainLooper(1, SECONDS) // past the fast-click window
            a.findViewById<View>(play).performClick()
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a)
        // Waits until the count of Timer- threads is back to the count taken before the screen
        // opened.
        TestSupport.waitFor { timers() == before }
    }

    /** The player is ready for the 4 s sample once the surface exists. */
    fun plays(a: Activity): SeekBar {
        // Creating the surface lets the player prepare; the duration registered for the sample
        // then shows as 00:04 and as the seek bar's max of 4000.
        TestSupport.createSurface(a.findViewById(R.id.cropFrameView))
        ShadowLooper.idleMainLooper()
        assertEquals("00:04", a.findViewById<TextView>(R.id.tv_video_total).text)
        return a.findViewById<SeekBar>(R.id.seekbar_control).also { assertEquals(4000, it.max) }
    }

    /** What an image screen draws on its surface. */
    fun drawn(a: Activity): Bitmap = TestSupport.createSurface(a.findViewById(R.id.cropFrameView)).bitmap
}

class VideoExtractActivityTest : AppTest() {
    private fun open(url: String) = Screens.open(VideoExtractActivity::class.java, Intent().putExtra("url", url))

    @Test
    fun playerPlaysPausesSeeksBackLeavesFullScreenAndLeavingStopsTheTimer() {
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { mp, _ -> player = mp }
        val timers = Screens.timers()
        val url = server.fileUrl("player.mp4")
        // Registers a 4 s duration for the URL, so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(4000, 0))
        val a = open(url)
        val bar = Screens.plays(a)
        val play = a.findViewById<View>(R.id.iv_video_play)
        play.performClick()
        assertTrue(player!!.isPlaying)
        ShadowLooper.idleMainLooper(1, SECONDS)
        // While playing, the elapsed time must reach 00:01.
        TestSupport.waitFor { a.findViewById<TextView>(R.id.tv_video_curProcess).text == "00:01" }
        play.performClick()
        assertFalse(player!!.isPlaying)
        // Sets the progress, then calls onStopTrackingTouch as the end of a drag would; the screen
        // must seek the player to 2500 ms.
        bar.progress = 2500
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        ShadowLooper.idleMainLooper(1, SECONDS)
        assertEquals(2500, player!!.currentPosition)
        val shown = { listOf(a.requestedOrientation, a.findViewById<View>(R.id.include_title).visibility, a.findViewById<View>(R.id.btn_save).visibility) }
        a.findViewById<View>(R.id.iv_fillScreen).performClick()
        // Full screen turns the screen landscape and hides the title and save button; back is
        // consumed and restores portrait and both views.
        assertEquals(listOf(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, View.GONE, View.GONE), shown())
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(listOf(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, View.VISIBLE, View.VISIBLE), shown())
        // Back in portrait, the video view is as wide as the screen less a 13 dp margin on each
        // side.
        assertEquals(ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(13) * 2, a.findViewById<View>(R.id.cropFrameView).layoutParams.width)
        Screens.leavingStopsTimers(a, timers)
    }

    @Test
    fun saveDownloadsTheVideoAndOpensSaveSucc() {
        TestSupport.login("13800009101")
        // A unique name in the stub server's files folder, served as /files/<name>; it is deleted
        // in finally.
        val served = File(server.filesDir, "extract_${System.nanoTime()}.mp4")
        File(TestSupport.video()).copyTo(served)
        try {
            val a = open(server.fileUrl(served.name))
            Screens.save(a)
            var next: Intent? = null
            TestSupport.waitFor { shadowOf(a).nextStartedActivity?.also { next = it } != null }
            assertEquals(listOf(SaveSuccActivity::class.java.name, 1), listOf(next!!.component!!.className, next!!.getIntExtra("funType", 0)))
            // The saved file must match the served bytes exactly.
            assertArrayEquals(served.readBytes(), File(next!!.getStringExtra("filePath")!!).readBytes())
        } finally {
            served.delete()
        }
    }

    @Test
    fun refusedSaveOpensPurchasePageOrToasts() {
        val user = TestSupport.login("13800009102")
        // Function type 1 must come back in the purchase page URL as from_fun.
        Screens.refusals(open(server.fileUrl("none.mp4")), user, 1)
    }
}
