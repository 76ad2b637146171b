/*
 * Tests the video edit screen for function types 2 (watermark removal), 4 (crop), 5 (trim), 6
 * (mirror) and 7 (speed). It also holds Edit, the helper that starts such a screen with a faked
 * 320x240 player, clicks its operate button and reads results back with the ffmpeg binary.
 * Edit.start installs the media player create listener before the activity is built, so the player
 * can be captured and sized, then fires the size callback once the surface exists. Results are
 * checked by probing the output's size or duration, or by reading single luma values.
 */
package com.welvobex.watermark.ui.videoclip

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvobex.watermark.AppTest
import com.welvobex.watermark.R
import com.welvobex.watermark.TestSupport
import com.welvobex.watermark.ui.dialog.LayerDialog
import com.welvobex.watermark.ui.widget.CropFrameView
import com.welvobex.watermark.ui.widget.RangeSeekBarView
import com.welvobex.watermark.utils.SharedPreferencesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

/** The host's part for the edit screens (samples are 320x240). */
internal object Edit {
    /** Opens the screen, fires its surface and reports the video size as the device would. */
    fun <T : Activity> start(cls: Class<T>, path: String, funType: Int, surface: Int = R.id.cropView): T {
        // The create listener runs when the activity makes its player; it keeps the player for the
        // size callback below and sets the shadow's video size fields by reflection.
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { p, s ->
            player = p
            ReflectionHelpers.setField(s, "videoWidth", 320)
            ReflectionHelpers.setField(s, "videoHeight", 240)
        }
        val a = Robolectric.buildActivity(cls, Intent().putExtra("filePath", path).putExtra("funType", funType)).setup().get()
        TestSupport.createSurface(a.findViewById(surface))
        // Calls the size listener the activity registered on the player with 320x240, as a device
        // would once the stream is known; the safe call skips this when no listener is set.
        ReflectionHelpers.getField<MediaPlayer.OnVideoSizeChangedListener>(player, "mOnVideoSizeChangedListener")?.onVideoSizeChanged(player, 320, 240)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // prepared, then the next layout pass
        return a
    }

    /** Clicks [button] as a user would and waits (FFmpeg runs for real) for the screen it opens. */
    fun run(a: Activity, button: Int = R.id.btn_operate): Intent {
        while (shadowOf(a).nextStartedActivity != null) Unit // the permission request at start
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // past the fast-click window
        a.findViewById<View>(button).performClick()
        var next: Intent? = null
        // Polls up to 90 s, keeping the first intent the activity starts.
        TestSupport.waitFor(90000) { next = shadowOf(a).nextStartedActivity; next != null }
        return next!!
    }

    /** A still video made from a lavfi graph, e.g. with white boxes drawn on gray. */
    fun video(graph: String): String = TestSupport.media(graph, "s.mp4").also {
        // Registers a 2000 ms duration for the file with the shadow player, which needs a
        // MediaInfo for each data source it prepares.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(2000, 0))
    }

    /** Luma of pixel (x, y) of the first frame, 320 px wide. */
    fun luma(path: String, x: Int, y: Int): Int = ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-frames:v", "1",
        "-f", "rawvideo", "-pix_fmt", "gray", "-").start().inputStream.readBytes()[y * 320 + x].toInt() and 255

    /**
     * Sends one gesture along the view's vertical middle: the first x is the down, the last the
     * up, and any in between are moves, so touch(v, 300f, 300f) is a tap at x 300; a single x
     * sends only a down.
     */
    fun touch(v: View, vararg xs: Float) = xs.forEachIndexed { i, x ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == xs.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, v.height / 2f, 0))
    }
}

class ProcessActivityTest : AppTest() {
    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun removeWatermarkInFrame() {
        // gray, a white logo inside the default frame (half the view, centred) and one outside it
        val src = Edit.video("color=gray:s=320x240:d=2,drawbox=x=150:y=75:w=20:h=20:c=white:t=fill,drawbox=y=220:w=40:h=20:c=white:t=fill")
        val a = Edit.start(ProcessActivity::class.java, src, 2)
        // Type 2 must show the layer guide dialog at start; a touch anywhere on it closes it and
        // stores the has-layer flag.
        val layer = ShadowDialog.getLatestDialog()
        assertTrue(layer is LayerDialog && layer.isShowing)
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        assertTrue(!layer.isShowing && SharedPreferencesUtils.getHasLayer())
        val next = Edit.run(a)
        assertEquals(listOf(PreviewActivity::class.java.name, 2), listOf(next.component!!.className, next.getIntExtra("funType", 0)))
        val out = next.getStringExtra("filePath")!!
        // (160,85) lies in the logo at x 150..169, y 75..94, inside the default frame, so it must
        // be dimmed below 170; (20,230) lies in the bottom-left logo outside the frame and must
        // stay above 200.
        assertTrue(Edit.luma(out, 160, 85) < 170 && Edit.luma(out, 20, 230) > 200)
        // The progress text keeps its last percentage in that pattern, while the progress layout
        // is hidden once the run has ended.
        assertTrue(a.text(R.id.txt_progress).matches(Regex("正在操作中\\d+%")) && !a.visible(R.id.layout_progress))
    }

    @Test
    fun cropToRatioFrameScaledToVideo() {
        val a = Edit.start(ProcessActivity::class.java, TestSupport.video(2), 4)
        a.findViewById<View>(R.id.rb_169).performClick()
        val crop = a.findViewById<CropFrameView>(R.id.cropView)
        val f = crop.cropFrame
        // With the 16:9 button the frame measures 160x90 preview pixels.
        assertEquals(160f to 90f, f.width() to f.height())
        // preview px per video px: the view's width, and the height kept to the video's aspect, over the video's
        val size = "${(f.width() / (crop.width / 320f)).toInt()},${(f.height() / (240 * crop.width / 320 / 240f)).toInt()}"
        assertEquals(size, TestSupport.probe(Edit.run(a).getStringExtra("filePath")!!, "stream=width,height"))
    }

    @Test
    fun trimKeepsAtLeastThreeSecondsAndOneStripAfterTheSurfaceReturns() {
        val a = Edit.start(ProcessActivity::class.java, TestSupport.video(4), 5)
        TestSupport.createSurface(a.findViewById(R.id.cropView)) // the surface comes back, e.g. from the background
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // After the surface is created a second time, the strip list must still have exactly one
        // item decoration, not one per surface creation.
        assertEquals(1, a.findViewById<RecyclerView>(R.id.rv_preview).itemDecorationCount)
        val bar = a.findViewById<ViewGroup>(R.id.seekBarLayout).getChildAt(0) as RangeSeekBarView
        Edit.touch(bar, 29f, 200f, 320f) // the left thumb (at the 35 px padding) dragged to the far right
        // Even with the left thumb at the far right, the kept span is held at the three-second
        // minimum.
        assertEquals("00:03", a.text(R.id.tv_video_clipTime))
        val out = Edit.run(a).getStringExtra("filePath")!!
        assertEquals(3.0, TestSupport.probe(out, "format=duration").toDouble(), 0.1)
    }

    @Test
    fun mirrorVertical() {
        // Black with a white band across the top 60 rows (drawbox with w left out spans the full
        // width).
        val a = Edit.start(ProcessActivity::class.java, Edit.video("color=black:s=320x240:d=2,drawbox=h=60:c=white:t=fill"), 6)
        a.findViewById<View>(R.id.rl_mirror_vertical).performClick()
        val out = Edit.run(a).getStringExtra("filePath")!!
        // After the vertical flip the band sits at the bottom: row 10 must be dark and row 230
        // bright.
        assertTrue(Edit.luma(out, 160, 10) < 50 && Edit.luma(out, 160, 230) > 200)
    }

    @Test
    fun speedFromTunerAndLeavingStopsTheTimer() {
        val timers = Screens.timers()
        val a = Edit.start(ProcessActivity::class.java, TestSupport.video(2), 7)
        Edit.touch(a.findViewById(R.id.tunerView), 300f, 300f) // last cell: 2x
        val out = Edit.run(a).getStringExtra("filePath")!!
        // The 2x speed halves the duration, so the output must last about 1 s.
        assertEquals(1.0, TestSupport.probe(out, "format=duration").toDouble(), 0.1)
        // Passes this screen's own play button, which differs from the id the shared helper
        // defaults to.
        Screens.leavingStopsTimers(a, timers, R.id.iv_process_play)
    }

    @Test
    fun branchPerFunType() {
        val panels = intArrayOf(R.id.rg_clip, R.id.tv_video_clipTime, R.id.ll_mirror, R.id.rl_speed)
        val path = TestSupport.video(2)
        // Each row holds the function type, the expected title, the expected button text and the
        // one panel that must be visible (0 for none).
        for ((type, title, button, panel) in listOf(
            arrayOf(2, "视频去水印", "视频去水印", 0), arrayOf(4, "视频裁剪", "裁剪", R.id.rg_clip),
            arrayOf(5, "时长剪辑", "剪辑", R.id.tv_video_clipTime), arrayOf(6, "视频镜像", "镜像", R.id.ll_mirror),
            arrayOf(7, "视频变速", "变速", R.id.rl_speed))) {
            // Counts the dialogs shown so far, so only dialogs from this build are compared.
            val shown = ShadowDialog.getShownDialogs().size
            val a = Robolectric.buildActivity(ProcessActivity::class.java, Intent().putExtra("filePath", path).putExtra("funType", type as Int)).setup().get()
            assertEquals(listOf(title, button), listOf(a.text(R.id.tv_custom_title), a.text(R.id.btn_operate)))
            // listOf(panel).filter drops the 0 of type 2, so that row expects none of the four
            // panels to be visible.
            assertEquals(listOf(panel).filter { it != 0 }, panels.filter { a.visible(it) })
            // Only types 2 and 4 may show a dialog at start.
            assertEquals(type == 2 || type == 4, ShadowDialog.getShownDialogs().size > shown)
        }
    }
}
