/*
 * Robolectric tests of the home tab inside MainActivity, run against the test server set up by
 * AppTest. start builds the activity and throws away its first started intent. loggedIn stores a
 * user, starts the screen and polls HomeFragment's private isLogined flag by reflection, so that
 * submits only happen after the login check has replied. submit types into the paste field and
 * clicks submit, and tips reads views from the newest TipsDialog. Together they cover clipboard
 * detection, the banner, the login prompt, a successful extraction and each refusal message.
 */
package com.welvobex.watermark.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.TextView
import com.welvobex.watermark.AppTest
import com.welvobex.watermark.R
import com.welvobex.watermark.TestSupport
import com.welvobex.watermark.ui.dialog.TipsDialog
import com.welvobex.watermark.ui.home.HomeFragment
import com.welvobex.watermark.ui.login.LoginActivity
import com.welvobex.watermark.ui.videoclip.VideoExtractActivity
import com.welvobex.watermark.utils.MD5Util
import com.welvobex.watermark.utils.SharedPreferencesUtils
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class HomeFragmentTest : AppTest() {
    private val link = "https://v.example/s/abc"
    private lateinit var main: MainActivity
    /**
     * A getter, so it always reads from the main set by the latest start; using it before start
     * throws, because main is lateinit.
     */
    private val input get() = main.findViewById<TextView>(R.id.edt_paste_url)

    /** Starts the main screen and drops BaseActivity's permission request from the started intents. */
    private fun start() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Consuming this intent here means later nextStartedActivity calls see only the intents
        // the test itself causes.
        shadowOf(main).nextStartedActivity
    }

    /**
     * Shown dialogs stay in Robolectric's list, so last picks the newest TipsDialog; it throws
     * NoSuchElementException if none has been shown.
     */
    private fun tips(id: Int) = ShadowDialog.getShownDialogs().last { it is TipsDialog }.findViewById<TextView>(id)
    private fun submit(text: String) {
        input.text = text
        main.findViewById<TextView>(R.id.btn_submit).performClick()
    }

    /** Logs in, starts, and waits until the fragment's checkLogin reply has confirmed the user. */
    private fun loggedIn(phone: String) {
        TestSupport.login(phone)
        start()
        // The field is private and read by name, so renaming isLogined in HomeFragment breaks this
        // helper.
        val field = HomeFragment::class.java.getDeclaredField("isLogined").apply { isAccessible = true }
        TestSupport.waitFor { field.getBoolean(main.supportFragmentManager.fragments.first { it is HomeFragment }) }
    }

    @Test
    fun loggedOut_bannerClipboardPasteAndLoginPrompt() {
        val shared = "看这个 $link 视频"
        // The clipboard is filled before start, so the fragment finds the shared text on start and
        // offers it in a TipsDialog.
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", shared))
        start()
        assertEquals(shared, tips(R.id.tv_dialog_content).text.toString())
        tips(R.id.tv_dialog_confirm).performClick()
        assertEquals(shared, input.text.toString())
        // Clearing the field first shows that the paste button fills it, rather than the text left
        // over from the dialog.
        input.text = ""
        main.findViewById<TextView>(R.id.btn_paste).performClick()
        assertEquals(shared, input.text.toString())

        val adapter = main.findViewById<Banner<*, *>>(R.id.banner).adapter
        // Banner data comes from the server asynchronously, so both entries are awaited before
        // they are read.
        TestSupport.waitFor { adapter.realCount == 2 }
        assertEquals(listOf("banner1.png", "banner2.png").map(server::fileUrl), listOf(adapter.getData(0), adapter.getData(1)))

        // No user is stored, so submitting shows the 温馨提示 prompt, and its confirm button opens
        // LoginActivity.
        submit(shared)
        assertEquals("温馨提示", tips(R.id.tv_dialog_title).text.toString())
        tips(R.id.tv_dialog_confirm).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun submitLink_opensExtractedVideo() {
        loggedIn("13900030001")
        submit("看这个 $link 视频")
        // Extraction goes through the server, so the test waits for a started intent before
        // consuming it.
        TestSupport.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val next = shadowOf(main).nextStartedActivity
        // Only the link is cut out of the surrounding text and passed as the url extra; the field
        // is emptied afterwards.
        assertEquals(VideoExtractActivity::class.java.name to link, next.component!!.className to next.getStringExtra("url"))
        assertEquals("", input.text.toString())
    }

    @Test
    fun submitRefused_serverMsgFrozenPurchaseBadTokenAndServerDown() {
        loggedIn("13900030002")
        val user = SharedPreferencesUtils.getUserBean()
        // The toast log is reset before each submit, so the wait ends only on the toast that this
        // submit causes.
        fun toastAfter(text: String): String {
            ShadowToast.reset()
            submit(text)
            TestSupport.waitFor { ShadowToast.getTextOfLatestToast() != null }
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals("未识别到视频链接", toastAfter("no link here"))
        // Each step changes the server's record for this user and expects the matching refusal
        // message.
        server.user(user.id).frozen = true
        assertEquals("账户被冻结", toastAfter(link))
        server.user(user.id).apply { frozen = false; freeTimes = 0 }
        assertEquals("非会员且无免费次数", toastAfter(link))
        // The no-free-times refusal also opens the purchase page; the query after qd=xiaopi&
        // carries the user id, the MD5 of the token and from_fun=1.
        val web = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("user_id=${user.id}&mdtk=${MD5Util.string2MD5(user.token)}&from_fun=1", web.getStringExtra("url")!!.substringAfter("qd=xiaopi&"))
        // The server does not accept the stored token, so this refusal shows a toast and, unlike
        // the purchase case, starts no screen.
        SharedPreferencesUtils.setUserBean(user.apply { token = "bad" })
        assertEquals("未登录或token失效", toastAfter(link))
        assertEquals(null, shadowOf(main).nextStartedActivity)
        server.failing += "deWatermark" // the server is down: the spinner closes and the failure is told
        toastAfter(link)
        // For the failing call, only the loading dialog's state is checked; the toast text is not
        // compared.
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing)
    }
}
