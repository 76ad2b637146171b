/*
 * Tests of LoginActivity's phone login, agreement links and platform logins. One activity is built
 * for each test instance, after TestSupport.server has been touched so that the server exists
 * first. click fills the phone field, the code field and the agreement box, advances the main
 * looper by one second to get past the fast-click guard, clicks a view and returns the latest
 * toast. The tests cover the SMS countdown, each validation message, the two agreement pages, and
 * the user stored after QQ and WeChat logins.
 */
package com.welvobex.watermark.ui

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.CheckBox
import android.widget.TextView
import com.welvobex.watermark.AppTest
import com.welvobex.watermark.R
import com.welvobex.watermark.TestSupport
import com.welvobex.watermark.ui.login.LoginActivity
import com.welvobex.watermark.utils.SharedPreferencesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit.SECONDS

class LoginActivityTest : AppTest() {
    /**
     * let only makes sure the server is evaluated before the activity is built; its value is not
     * used.
     */
    private val login = TestSupport.server.let { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }
    private val smsButton = login.findViewById<TextView>(R.id.tv_login_getsmscode)
    private val agreement = login.findViewById<CheckBox>(R.id.cb_login_checked)

    /** Fills the form and clicks [id], past the fast-click window; returns the latest toast. */
    private fun click(id: Int, phone: String = "", code: String = "", ticked: Boolean = true): String? {
        login.findViewById<TextView>(R.id.edt_login_username).text = phone
        login.findViewById<TextView>(R.id.edt_login_code).text = code
        agreement.isChecked = ticked
        // One idle second puts this click outside the 500 ms window in which BaseActivity drops
        // repeated clicks.
        ShadowLooper.idleMainLooper(1, SECONDS)
        login.findViewById<TextView>(id).performClick()
        // This is the latest toast of all, so a click that shows no toast returns an earlier one,
        // or null.
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun phoneLogin_codeCountdownThenStoredUser() {
        val phone = "13900030011"
        click(R.id.tv_login_getsmscode, phone)
        // Sending the code is asynchronous; the button is disabled once the code has been sent.
        TestSupport.waitFor { !smsButton.isEnabled }
        assertEquals("验证码已发送 已发送（60）", ShadowToast.getTextOfLatestToast() + " " + smsButton.text)
        // The countdown lasts 60 s: after 59 s the button is still disabled, and one more second
        // enables it again and restores its label.
        ShadowLooper.idleMainLooper(59, SECONDS)
        assertEquals(false, smsButton.isEnabled)
        ShadowLooper.idleMainLooper(1, SECONDS)
        assertEquals(true to "获取验证码", smsButton.isEnabled to smsButton.text.toString())

        // server.smsCode returns the code that the server issued for this phone.
        click(R.id.tv_login, phone, server.smsCode(phone))
        TestSupport.waitFor { SharedPreferencesUtils.getUserBean() != null }
        // A phone login stores loginType 1; the QQ and WeChat logins below store 2 and 3.
        assertEquals(phone to 1, SharedPreferencesUtils.getUserBean().let { it.username to it.loginType })
        assertTrue(login.isFinishing)
    }

    @Test
    fun phoneLogin_refusesBadInput() {
        assertEquals("请输入手机号", click(R.id.tv_login_getsmscode))
        // 12900030012 is refused as a phone number, while 13900030012 later passes.
        assertEquals("请输入正确的手机号", click(R.id.tv_login_getsmscode, "12900030012"))
        assertEquals("请输入手机号", click(R.id.tv_login, code = "1234"))
        // 1390003001 has ten digits and is refused.
        assertEquals("请输入正确的手机号", click(R.id.tv_login, "1390003001", "1234"))
        assertEquals("请输入验证码", click(R.id.tv_login, "13900030012"))
        // With valid input but the box unticked, only the agreement message is shown.
        assertEquals("请阅读并同意《用户协议》和《隐私协议》", click(R.id.tv_login, "13900030012", "1234", false))
        // None of the refused clicks started a countdown or finished the activity.
        assertEquals(true to false, smsButton.isEnabled to login.isFinishing)
    }

    @Test
    fun agreementLinks_openWebPages() {
        val text = agreement.text as Spanned
        val pages = text.getSpans(0, text.length, ClickableSpan::class.java).map {
            it.onClick(agreement)
            // Started intents are drained until one names a component.
            val next = generateSequence { shadowOf(login).nextStartedActivity }.first { it.component != null }
            "${text.substring(text.getSpanStart(it), text.getSpanEnd(it))} ${next.component!!.shortClassName} ${next.getStringExtra("url")}"
        }
        assertEquals(listOf("用户协议 .ui.WebActivity http://m.watermark.example/mobile/video/xieyi.html",
            "隐私协议 .ui.WebActivity http://m.watermark.example/mobile/video/yinsi.html"), pages)
    }

    @Test
    fun platformLogin_storesNameAndAvatar() {
        // Each platform runs on a fresh activity with the stored user cleared, so the wait below
        // can only end on this login.
        for ((id, type, name) in listOf(Triple(R.id.tv_login_qq, 2, "QQ用户"), Triple(R.id.tv_login_wx, 3, "微信用户"))) {
            val act = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            SharedPreferencesUtils.setUserBean(null)
            ShadowLooper.idleMainLooper(1, SECONDS)
            act.findViewById<CheckBox>(R.id.cb_login_checked).isChecked = true
            act.findViewById<TextView>(id).performClick()
            TestSupport.waitFor { SharedPreferencesUtils.getUserBean() != null }
            val user = SharedPreferencesUtils.getUserBean()
            assertEquals(listOf(type, name, server.fileUrl("avatar.png")), listOf(user.loginType, user.name, user.iconurl))
            // The login request that reaches the server carries the platform's loginType as a
            // string.
            assertEquals(type.toString(), server.received("login").last()["loginType"])
            assertTrue(act.isFinishing)
        }
    }
}
