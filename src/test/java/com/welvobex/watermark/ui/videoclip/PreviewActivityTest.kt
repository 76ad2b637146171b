/*
 * Tests the preview screen that shows a processed video or image and saves it. With a free save
 * left, saving moves the file into the camera folder and opens the saved screen with the same
 * function type. Refusals from the stub server are checked through the shared Screens.refusals
 * helper.
 */
package com.welvobex.watermark.ui.videoclip

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import com.welvobex.watermark.AppTest
import com.welvobex.watermark.TestSupport
import com.welvobex.watermark.utils.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

class PreviewActivityTest : AppTest() {
    private fun open(path: String, funType: Int) = Screens.open(PreviewActivity::class.java,
        Intent().putExtra("filePath", path).putExtra("title", "t").putExtra("funType", funType))

    /** Saves with a free save left: the file moves into the camera folder and SaveSuccActivity shows it. */
    private fun savedTo(a: PreviewActivity, src: String, funType: Int): String {
        val next = Screens.save(a)!!
        assertEquals(listOf(SaveSuccActivity::class.java.name, funType), listOf(next.component!!.className, next.getIntExtra("funType", 0)))
        val out = next.getStringExtra("filePath")!!
        // The source path must no longer exist afterwards: saving moves the file rather than
        // copying it.
        assertTrue(out.startsWith(FileUtils.getCAMERA_PATH()) && File(out).isFile && !File(src).exists())
        return out
    }

    @Test
    fun videoPlaysAndSaveMovesItToTheCameraFolder() {
        TestSupport.login("13800009301")
        val src = TestSupport.video()
        val timers = Screens.timers()
        val a = open(src, 4)
        Screens.plays(a)
        val out = savedTo(a, src, 4)
        assertEquals("320,240", TestSupport.probe(out, "stream=width,height"))
        // Saving must also broadcast a media-scanner request for the new file's URI so the system
        // media store picks it up.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE && it.data == Uri.fromFile(File(out)) })
        Screens.leavingStopsTimers(a, timers)
    }

    @Test
    fun imageIsDrawnAndSaveMovesItToTheCameraFolder() {
        TestSupport.login("13800009302")
        val src = TestSupport.media("color=c=red:size=320x240", "sample.png")
        val a = open(src, 3)
        // The red sample is one colour, so the drawn pixel (10,10) must equal the source's corner
        // pixel.
        assertEquals(BitmapFactory.decodeFile(src).getPixel(0, 0), Screens.drawn(a).getPixel(10, 10))
        assertTrue(savedTo(a, src, 3).endsWith(".png"))
    }

    @Test
    fun refusedSaveOpensPurchasePageOrToasts() {
        val user = TestSupport.login("13800009303")
        // Function type 6 must come back in the purchase page URL as from_fun.
        Screens.refusals(open(TestSupport.video(), 6), user, 6)
    }
}
