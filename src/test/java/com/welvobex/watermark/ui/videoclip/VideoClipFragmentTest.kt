/*
 * Tests the tool tab of the main screen. Logged out, a tool tap shows a prompt whose confirm opens
 * the login screen. Logged in, each of seven tools opens a content picker, and the picked file
 * opens that tool's screen with its path and function type. One stats report per tool must also
 * reach the stub server.
 */
package com.welvobex.watermark.ui.videoclip

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.welvobex.watermark.AppTest
import com.welvobex.watermark.R
import com.welvobex.watermark.TestSupport
import com.welvobex.watermark.ui.MainActivity
import com.welvobex.watermark.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class VideoClipFragmentTest : AppTest() {
    /**
     * Opens the main screen and switches to the left tab, where the tool buttons are.
     */
    private fun main() = Screens.open(MainActivity::class.java, Intent()).apply { findViewById<View>(R.id.rb_tab_left).performClick() }

    @Test
    fun loggedOutToolAsksToLogIn() {
        val main = main()
        main.findViewById<View>(R.id.btn_clip_watermark).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("温馨提示", dialog.findViewById<TextView>(R.id.tv_dialog_title).text)
        dialog.findViewById<View>(R.id.tv_dialog_confirm).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun eachToolPicksAFileAndOpensItsScreen() {
        TestSupport.login("13800009201")
        val main = main()
        val file = File.createTempFile("picked", ".mp4")
        val tools = listOf(R.id.btn_clip_watermark to 2, R.id.btn_clip_imgwatermark to 3, R.id.btn_clip_formatConver to 8,
            R.id.btn_clip_clipping to 4, R.id.btn_clip_editor to 5, R.id.btn_clip_speed to 7, R.id.btn_clip_mirror to 6)
        // The tools open only once checkLogin has answered; until then a tap shows the login prompt.
        TestSupport.waitFor {
            main.findViewById<View>(R.id.btn_clip_mirror).performClick()
            shadowOf(main).nextStartedActivityForResult != null
        }
        // The function types of the stats requests with stats_type 2 that the stub server has
        // decrypted so far.
        val reports = { server.received("appStats").filter { it["stats_type"] == "2" }.map { it["function_type"]!!.toInt() } }
        // Reports received before the loop are set aside; only the ones that follow are compared.
        val before = reports().size
        for ((id, funType) in tools) {
            main.findViewById<View>(id).performClick()
            val picker = shadowOf(main).nextStartedActivityForResult.intent
            // Only the image tool (type 3) asks for images; all other tools ask for videos.
            assertEquals(listOf(Intent.ACTION_GET_CONTENT, if (funType == 3) "image/*" else "video/*"), listOf(picker.action, picker.type))
            // Answers the picker with the temp file's URI, as the system picker would.
            shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            val next = shadowOf(main).nextStartedActivity
            // Type 3 goes to the image screen, 8 to the format converter, and every other type to
            // the shared edit screen.
            val screen = when (funType) { 3 -> ImgWaterMarkActivity::class.java; 8 -> ConvertFormatActivity::class.java; else -> ProcessActivity::class.java }
            assertEquals(listOf(screen.name, file.path, funType), listOf(next.component!!.className, next.getStringExtra("filePath"), next.getIntExtra("funType", 0)))
        }
        TestSupport.waitFor { reports().size == before + 7 }
        // Sorted, since the reports are sent in the background and may arrive in any order.
        assertEquals(tools.map { it.second }.sorted(), reports().drop(before).sorted())
    }
}
