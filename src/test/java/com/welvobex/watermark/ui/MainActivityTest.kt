/*
 * Tests of MainActivity: the privacy dialog on first start, keeping tabs and pages in step, the
 * update dialog's download, declining privacy, and pressing Back twice to exit. main builds and
 * sets up a fresh activity on every call. tips returns the newest PermissTipsDialog from
 * Robolectric's shown-dialog list, which keeps dialogs from earlier builds in the same test. So
 * counting PermissTipsDialog entries after a second build shows whether agreeing or declining was
 * remembered.
 */
package com.welvobex.watermark.ui

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.welvobex.watermark.AppTest
import com.welvobex.watermark.R
import com.welvobex.watermark.TestSupport.waitFor
import com.welvobex.watermark.ui.dialog.PermissTipsDialog
import com.welvobex.watermark.ui.dialog.PromptDialog
import com.welvobex.watermark.utils.FileUtils
import com.welvobex.watermark.utils.SharedPreferencesUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class MainActivityTest : AppTest() {
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * last throws if no PermissTipsDialog has been shown.
     */
    private fun tips() = ShadowDialog.getShownDialogs().filterIsInstance<PermissTipsDialog>().last()

    /** Privacy dialog and its links, tabs in step with the pages, the update dialog's download. */
    @Test
    fun mainScreen() {
        val main = main()
        val tips = tips()
        val content = tips.findViewById<TextView>(R.id.tv_dialog_content)
        val links = (content.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        val pages = links.map { link ->
            link.onClick(content)
            // Started intents are drained until one targets WebActivity, and only the file name at
            // the end of its url is compared.
            generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == WebActivity::class.java.name }
                .getStringExtra("url")!!.substringAfterLast('/')
        }
        assertEquals(listOf("xieyi.html", "yinsi.html"), pages)
        tips.findViewById<View>(R.id.btn_dialog_confirm).performClick()
        assertFalse(tips.isShowing)

        val pager = main.findViewById<ViewPager>(R.id.vp_main)
        val tabs = listOf(R.id.rb_tab_left, R.id.rb_tab_center, R.id.rb_tab_right).map { main.findViewById<RadioButton>(it) }
        // The pager opens on the middle page.
        assertEquals(1, pager.currentItem)
        tabs[0].performClick()
        assertEquals(0, pager.currentItem)
        // Setting currentItem directly stands in for a swipe; the right tab has to follow.
        pager.currentItem = 2 // a swipe
        assertTrue(tabs[2].isChecked)

        // The update dialog shows once the version check replies, after the privacy dialog.
        waitFor { ShadowDialog.getLatestDialog() is PromptDialog }
        val update = ShadowDialog.getLatestDialog()
        assertEquals(server.version["update_content"].asString, update.findViewById<TextView>(R.id.tv_version_content).text)
        val install = update.findViewById<TextView>(R.id.tv_version_install)
        val bar = update.findViewById<ProgressBar>(R.id.pb_process)
        install.performClick()
        // The download is finished when the label reads 100% and the progress bar is hidden.
        waitFor { install.text == "正在更新100%" && !bar.isShown }
        assertEquals(100, bar.progress)
        val apk = server.version["down_url"].asString
        // The downloaded file under FileUtils.getPATH must have the same bytes as the server's
        // file of the same name.
        assertArrayEquals(File(server.filesDir, apk).readBytes(), File(FileUtils.getPATH(), apk).readBytes())

        main()
        // The second build adds no dialog, so the count stays at one.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is PermissTipsDialog }) // agreed: never again
    }

    /** Decline: the app closes and the dialog comes back on the next start. */
    @Test
    fun declinePrivacyClosesApp() {
        val main = main()
        tips().findViewById<View>(R.id.btn_dialog_cancel).performClick()
        assertTrue(main.isFinishing)
        main()
        // After declining, the second build shows the dialog again, so two are counted.
        assertEquals(2, ShadowDialog.getShownDialogs().count { it is PermissTipsDialog })
    }

    /** MainActivity: Back exits only within 2 s of the last press that toasted, and stores the day. */
    @Test
    fun backTwiceWithin2sExits() {
        val main = main()
        val back = { main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) }
        back()
        // Two seconds of real time put the second press outside the window, so it shows the toast
        // again instead of exiting.
        Thread.sleep(2000) // the app reads the wall clock
        back()
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        // The third press comes within 2 s of the second, so the activity finishes and today's
        // date is stored as the last time.
        back()
        assertTrue(main.isFinishing)
        assertEquals(SimpleDateFormat("yyyy-MM-dd").format(Date()), SharedPreferencesUtils.getLastTime())
    }
}
