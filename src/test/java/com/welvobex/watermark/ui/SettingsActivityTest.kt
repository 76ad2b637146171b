/*
 * Tests of SettingsActivity: showing and clearing the cache size, and cancelling the account. Each
 * test builds a fresh activity through settings(). The cancel test logs in first, confirms the
 * TipsDialog, and then checks both the stored user and what the server received.
 */
package com.welvobex.watermark.ui

import android.view.View
import android.widget.TextView
import com.welvobex.watermark.AppTest
import com.welvobex.watermark.R
import com.welvobex.watermark.TestSupport
import com.welvobex.watermark.ui.dialog.TipsDialog
import com.welvobex.watermark.ui.mine.SettingsActivity
import com.welvobex.watermark.utils.SharedPreferencesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The settings screen. */
class SettingsActivityTest : AppTest() {
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun cacheSizeShownAndCleared() {
        val cache = RuntimeEnvironment.getApplication().cacheDir
        File(cache, "a/b").mkdirs()
        // 2048 bytes in a nested file plus 1024 at the top level give 3072 bytes, shown as 3.00KB,
        // so the size includes subdirectories.
        File(cache, "a/b/x").writeBytes(ByteArray(2048))
        File(cache, "y").writeBytes(ByteArray(1024))
        val a = settings()
        val size = a.findViewById<TextView>(R.id.tv_settings_cache)
        assertEquals("3.00KB", size.text.toString())
        // No user is logged in, so the cancel row is hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_settings_cancel).visibility)
        a.findViewById<View>(R.id.ll_settings_cache).performClick()
        // Clearing also removes directory a, not just its files, which leaves cacheDir empty and
        // the size at 0.0Byte.
        assertEquals(0, cache.listFiles()!!.size)
        assertEquals("0.0Byte", size.text.toString())
    }

    @Test
    fun cancelAccountClearsUserAndTheServerNoLongerKnowsIt() {
        val user = TestSupport.login("13800070001")
        val a = settings()
        a.findViewById<View>(R.id.ll_settings_cancel).performClick()
        (ShadowDialog.getLatestDialog() as TipsDialog).findViewById<View>(R.id.tv_dialog_confirm).performClick()
        TestSupport.waitFor { a.isFinishing }
        assertNull(SharedPreferencesUtils.getUserBean())
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast())
        // The cancel request carries the user's token.
        assertEquals(user.token, server.received("cancelAccount").last()["token"])
        // The cancelled user, if still stored, fails checkLogin: the Mine tab falls back to logged out.
        SharedPreferencesUtils.setUserBean(user)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.waitFor { main.findViewById<View>(R.id.btn_login).visibility == View.VISIBLE }
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast())
    }
}
