/*
 * Tests of the Mine tab inside MainActivity, run against the test server. main is built lazily on
 * first use, so a test can log in and change the server's record before the screen reads them. The
 * helpers find and click views, take the next started activity from the application, read an
 * ImageView's drawable resource id and list the shown TipsDialogs. assertPurchasePage checks that
 * the purchase page opens with the user id and the hex MD5 of the token. The tests cover the
 * logged-out screen, a free user with its rows, and a VIP near expiry with its reminder and pull
 * to refresh.
 */
package com.welvobex.watermark.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welvobex.watermark.AppTest
import com.welvobex.watermark.R
import com.welvobex.watermark.TestSupport
import com.welvobex.watermark.ui.dialog.TipsDialog
import com.welvobex.watermark.ui.login.LoginActivity
import com.welvobex.watermark.ui.mine.MineFragment
import com.welvobex.watermark.ui.mine.SettingsActivity
import com.welvobex.watermark.ui.model.UserBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date

/** The Mine tab inside MainActivity's ViewPager. */
class MineFragmentTest : AppTest() {
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private fun <T : View> v(id: Int): T = main.findViewById(id)
    private fun click(id: Int) = v<View>(id).performClick()
    /**
     * Reads started intents from the application's shadow, not from the activity's.
     */
    private fun next() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    private fun icon(id: Int) = shadowOf(v<ImageView>(id).drawable).createdFromResId
    private fun tips() = ShadowDialog.getShownDialogs().filterIsInstance<TipsDialog>()
    private fun assertPurchasePage(user: UserBean) {
        // Each of the 16 digest bytes becomes two lowercase hex digits, giving the 32-character
        // token hash expected in the url.
        val md5 = MessageDigest.getInstance("MD5").digest(user.token.toByteArray()).joinToString("") { "%02x".format(it) }
        val next = next()
        assertEquals(WebActivity::class.java.name, next.component!!.className)
        val url = next.getStringExtra("url")!!
        // The url is passed as the assertion message, so a failure prints it.
        assertTrue(url, url.startsWith("https://m.app.example/video/purchase?") && url.contains("user_id=${user.id}&mdtk=$md5&"))
    }

    @Test
    fun loggedOutShowsLoginButtonAndTopUpAsksForLogin() {
        assertEquals(View.VISIBLE, v<View>(R.id.btn_login).visibility)
        assertEquals(View.GONE, v<View>(R.id.rl_mine_loggedIn).visibility)
        click(R.id.iv_topup)
        // When logged out, top-up opens LoginActivity instead of the purchase page.
        assertEquals(LoginActivity::class.java.name, next().component!!.className)
    }

    @Test
    fun freeUserSeesServerProfileAndRowsOpenTheirScreens() {
        val user = TestSupport.login("13800060001")
        // Free times are set after login but before main is first used, so the profile that the
        // tab fetches shows 2.
        server.user(user.id).freeTimes = 2
        val freeTimes = v<TextView>(R.id.tv_mine_freeTimes)
        // The text stays empty until the server's reply fills it.
        TestSupport.waitFor { freeTimes.text.isNotEmpty() }
        assertEquals("剩余保存次数：2", freeTimes.text.toString())
        assertEquals("13800060001", v<TextView>(R.id.tv_mine_phone).text.toString())
        assertEquals("ID：${user.id}", v<TextView>(R.id.tv_mine_userid).text.toString())
        // A free user gets the normal VIP icon.
        assertEquals(R.mipmap.icon_vip_normal, icon(R.id.iv_mine_vip))
        click(R.id.iv_topup)
        assertPurchasePage(user)
        click(R.id.ll_mine_agreement)
        assertEquals("http://m.app.example/mobile/video/xieyi.html", next().getStringExtra("url"))
        click(R.id.ll_mine_privacy)
        assertEquals("http://m.app.example/mobile/video/yinsi.html", next().getStringExtra("url"))
        click(R.id.ll_mine_eval)
        assertEquals("market://details?id=com.welvobex.watermark", next().dataString)
        click(R.id.ll_mine_settings)
        assertEquals(SettingsActivity::class.java.name, next().component!!.className)
        // The QQ number comes from the server's getKefuQQ reply; tap contact until it has arrived.
        TestSupport.waitFor { click(R.id.ll_mine_contact); next().dataString == "mqqwpa://im/chat?chat_type=wpa&uin=800012345" }
    }

    @Test
    fun vipEndingSoonShowsEndDateAndRemindsOnceAcrossRefresh() {
        val user = TestSupport.login("13800060002")
        // With 3600 s, one hour, of VIP left, the membership counts as ending soon and the
        // reminder dialog appears.
        server.user(user.id).setVipRemaining(3600)
        val freeTimes = v<TextView>(R.id.tv_mine_freeTimes)
        TestSupport.waitFor { freeTimes.text.isNotEmpty() }
        // vipEndTime is in seconds; multiplying by 1000 gives the milliseconds that Date takes.
        val end = Date(server.user(user.id).vipEndTime * 1000)
        assertEquals("会员到期时间：" + SimpleDateFormat("yyyy.MM.dd").format(end), freeTimes.text.toString())
        assertEquals(R.mipmap.icon_vip_highlight, icon(R.id.iv_mine_vip))
        assertEquals(R.mipmap.img_btn_vip_cz_more, icon(R.id.iv_topup))
        // single also asserts that exactly one reminder was shown.
        val dialog = tips().single()
        assertTrue(dialog.findViewById<TextView>(R.id.tv_dialog_content).text.contains(SimpleDateFormat("yyyy年MM月dd日HH时mm分").format(end)))
        dialog.findViewById<View>(R.id.tv_dialog_confirm).performClick()
        assertPurchasePage(user)
        // Pull to refresh asks the server again, stops the spinner, and does not remind a second time.
        val asked = server.received("checkLogin").size
        val refresh = v<SwipeRefreshLayout>(R.id.refreshLayout)
        fun pull() {
            refresh.isRefreshing = true
            // onRefresh is called directly on the one MineFragment, after setting the spinner by
            // hand as a pull would.
            main.supportFragmentManager.fragments.filterIsInstance<MineFragment>().single().onRefresh()
            TestSupport.waitFor { !refresh.isRefreshing }
        }
        pull()
        assertEquals(asked + 1, server.received("checkLogin").size)
        // Still one TipsDialog after the refresh: the reminder is not shown a second time.
        assertEquals(1, tips().size)
        server.failing += "checkLogin" // a failed refresh stops the spinner too
        // pull returns only once the spinner has stopped, so this checks that the stop also
        // happens when checkLogin fails.
        pull()
    }
}
