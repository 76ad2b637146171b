/*
 * Drives the image watermark-removal screen under Robolectric with a generated 320x240 gray
 * picture. It checks how the picture is scaled into the crop view. It checks that the operate
 * button hands the preview screen a file of the same size, with the logo inside the frame dimmed
 * and the corner logo kept. It also checks that a very thin picture keeps its own height, and that
 * backing out during processing starts no screen. Processing runs through ffmpeg, so the tests
 * wait on its output and not just on the main looper.
 */
package com.welvobex.watermark.ui.videoclip

import android.content.Intent
import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import com.welvobex.watermark.AppTest
import com.welvobex.watermark.R
import com.welvobex.watermark.TestSupport
import com.welvobex.watermark.ui.widget.CropFrameView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class ImgWaterMarkActivityTest : AppTest() {
    /**
     * Starts the screen through its full setup lifecycle with function type 3, the type the
     * assertions on the next screen's intent expect back.
     */
    private fun open(src: String) =
        Robolectric.buildActivity(ImgWaterMarkActivity::class.java, Intent().putExtra("filePath", src).putExtra("funType", 3)).setup().get()

    @Test
    fun removeImageWatermarkInFrame() {
        // gray with a white logo in the middle and one in the bottom-left corner
        val src = TestSupport.media("color=gray:s=320x240,drawbox=x=150:y=110:w=20:h=20:c=white:t=fill,drawbox=y=220:w=40:h=20:c=white:t=fill", "i.png")
        val a = open(src)
        val crop = a.findViewById<CropFrameView>(R.id.crop_frame_view)
        val surface = TestSupport.createSurface(crop)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // drawn scaled to the preview size the view was given, the logo moved with it
        val b = surface.bitmap
        val (w, h) = crop.width to crop.height
        // The surface bitmap reaches past the view's size: the picture must cover the view's
        // bottom-right pixel, while the column at x = w and the row at y = h stay empty (0).
        assertTrue(b.getPixel(w - 1, h - 1) != 0 && b.getPixel(w, h / 2) == 0 && b.getPixel(w / 2, h) == 0)
        // Picture pixel (160,120), the centre of the middle logo, mapped into view coordinates;
        // for a 640x480 view that is (320,240), and -1 is opaque white as an ARGB int.
        assertEquals(-1, b.getPixel(160 * w / 320, 120 * h / 240))
        val next = Edit.run(a)
        assertEquals(PreviewActivity::class.java.name, next.component!!.className)
        assertEquals(listOf(3, "图片去水印"), listOf(next.getIntExtra("funType", 0), next.getStringExtra("title")))
        val out = next.getStringExtra("filePath")!!
        assertEquals("320,240", TestSupport.probe(out, "stream=width,height"))
        // (160,120) lies in the logo inside the frame, so after removal it must be darker than
        // 170; (20,230) lies in the corner logo outside the frame and must stay brighter than 200.
        assertTrue(Edit.luma(out, 160, 120) < 170 && Edit.luma(out, 20, 230) > 200)
    }

    @Test
    fun thinBannerIsShownAtItsOwnHeight() {
        val a = open(TestSupport.media("color=gray:s=1000x20", "banner.png"))
        val crop = a.findViewById<CropFrameView>(R.id.crop_frame_view)
        TestSupport.createSurface(crop)
        // A 1000 by 20 picture must give the crop view a layout height of the picture's own 20 px.
        assertEquals(20, crop.layoutParams.height)
    }

    @Test
    fun backDuringRemovalOpensNothing() {
        val a = open(TestSupport.media("color=gray:s=320x240", "i.png"))
        TestSupport.createSurface(a.findViewById(R.id.crop_frame_view))
        while (shadowOf(a).nextStartedActivity != null) Unit // the permission request at start
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Starts removal, then at once presses back and destroys the activity, so the ffmpeg work
        // is still running after the screen is gone.
        a.findViewById<View>(R.id.btn_operate).performClick()
        a.onBackPressed()
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a)
        // Waits up to 90 s for the FFmpegHandler thread to end, then runs queued main-thread work,
        // so a result posted after destroy has had its chance to start a screen.
        TestSupport.waitFor(90000) { Thread.getAllStackTraces().keys.none { it.name == "FFmpegHandler" } }
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
