/*
 * Tests of ConvertFormatActivity, started through Edit.start with the value 8, which later shows
 * up as function_type and from_fun. One test picks mkv, converts, and checks the SaveSuccActivity
 * intent, the output container reported by TestSupport.probe, the appStats report, and the timer
 * check from Screens on leaving. The other converts with no free saves left and expects the
 * purchase page with its toast.
 */
package com.welvobex.watermark.ui.videoclip

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvobex.watermark.AppTest
import com.welvobex.watermark.R
import com.welvobex.watermark.TestSupport
import com.welvobex.watermark.ui.WebActivity
import com.welvobex.watermark.utils.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ConvertFormatActivityTest : AppTest() {
    private fun TextView.str() = text.toString()

    @Test
    fun convertToMkv() {
        val user = TestSupport.login("13700170001")
        // The timers are recorded before the screen starts, so leavingStopsTimers can compare
        // against them after leaving.
        val timers = Screens.timers()
        val a = Edit.start(ConvertFormatActivity::class.java, TestSupport.video(2), 8, R.id.surfaceview)
        assertEquals("当前格式：mp4", a.findViewById<TextView>(R.id.tv_format_curFormat).str())
        // Position 1 in the format list is mkv, as the label checked below confirms.
        a.findViewById<RecyclerView>(R.id.rv_formatlist).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("转换格式：mkv", a.findViewById<TextView>(R.id.tv_format_convertFormat).str())
        val next = Edit.run(a, R.id.btn_format_convert)
        assertEquals(listOf(SaveSuccActivity::class.java.name, "mkv"), listOf(next.component!!.className, next.getStringExtra("format")))
        val out = next.getStringExtra("filePath")!!
        // The output lies under the camera path, and probe reports matroska, the container that
        // mkv files use.
        assertTrue(out.startsWith(FileUtils.getCAMERA_PATH()) && "matroska" in TestSupport.probe(out, "format=format_name"))
        // The stats report for this user carries stats_type 4 and function_type 8.
        assertTrue(server.received("appStats").any { it["user_id"] == "${user.id}" && it["stats_type"] == "4" && it["function_type"] == "8" })
        Screens.leavingStopsTimers(a, timers, R.id.iv_play)
    }

    @Test
    fun noFreeSavesOpensPurchasePage() {
        val user = TestSupport.login("13700170002")
        // Free saves are set to zero before the screen starts.
        server.user(user.id).freeTimes = 0
        val a = Edit.start(ConvertFormatActivity::class.java, TestSupport.video(2), 8, R.id.surfaceview)
        val next = Edit.run(a, R.id.btn_format_convert)
        assertEquals(WebActivity::class.java.name, next.component!!.className)
        // The purchase url ends with from_fun=8, the same value that was passed to Edit.start.
        assertTrue(next.getStringExtra("url")!!.run { contains("user_id=${user.id}&") && endsWith("from_fun=8") })
        assertEquals("非会员且无免费次数", ShadowToast.getTextOfLatestToast())
    }
}
