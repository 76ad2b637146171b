package com.welvobex.watermark.ui

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.welvobex.watermark.AppTest
import com.welvobex.watermark.R
import com.welvobex.watermark.TestSupport.waitFor
import com.welvobex.watermark.utils.SharedPreferencesUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS

class StartTest : AppTest() {
    private val main = MainActivity::class.java.name
    private val type = server.showType[1]

    @After
    fun restore() {
        server.showType[1] = type
    }

    private fun splash(showType: Int): SplashActivity {
        server.showType[1] = showType
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }

    /** The next screen started, past the permission requests. */
    private fun next(a: Activity) =
        generateSequence { shadowOf(a).nextStartedActivity }.mapNotNull { it.component?.className }.firstOrNull()

    private fun skip(a: Activity) = a.findViewById<TextView>(R.id.btn_skip).also { v -> waitFor { v.isShown } }

    /** The start report once a day, then ad space 1's show_type picks the way to MainActivity. */
    @Test
    fun startGoesToMainByShowType() {
        waitFor { ShadowLog.getLogsForTag("TAG").isNotEmpty() } // this launch's report settled
        val reports = server.startCount.get()
        RuntimeEnvironment.getApplication().onCreate() // a start with no day stored is reported
        waitFor { server.startCount.get() == reports + 1 }
        SharedPreferencesUtils.setLastTime(SimpleDateFormat("yyyy-MM-dd").format(Date()))
        RuntimeEnvironment.getApplication().onCreate() // the day stored on leaving: not reported again
        val none = splash(1)
        waitFor { none.isFinishing }
        assertEquals(main, next(none))

        server.failing += "getAd" // no ad configuration: straight on to main
        val down = splash(3)
        waitFor { down.isFinishing }
        assertEquals(main, next(down))
        server.failing.clear()

        val sdk = splash(2)
        waitFor { sdk.findViewById<ImageView>(R.id.iv_splash) == null } // the ad's view replaced the layout
        assertNull(next(sdk))
        idleMainLooper(3, SECONDS)
        assertEquals("开屏广告倒计时结束", ShadowToast.getTextOfLatestToast())
        assertEquals(main, next(sdk))

        val image = splash(3)
        val label = skip(image)
        idleMainLooper(1, SECONDS)
        assertEquals("跳过(4秒)", label.text.toString())
        idleMainLooper(3, SECONDS)
        assertNull(next(image))
        idleMainLooper(1, SECONDS)
        assertEquals(main, next(image))
        waitFor { image.findViewById<ImageView>(R.id.iv_splash).drawable != null } // the server's image

        val skipped = splash(3)
        skip(skipped).performClick()
        assertEquals(main, next(skipped))
        idleMainLooper(5, SECONDS)
        assertNull(next(skipped)) // the countdown was stopped
        assertEquals(reports + 1, server.startCount.get())
    }

    /** BaseActivity: a click within 500 ms of the last one let through is dropped. */
    @Test
    fun fastClickIsDropped() {
        val s = splash(3)
        val button = skip(s)
        button.performClick()
        assertEquals(main, next(s))
        idleMainLooper(300, MILLISECONDS)
        button.performClick()
        assertNull(next(s))
        idleMainLooper(200, MILLISECONDS) // 500 ms after the click let through, 200 ms after the dropped one
        button.performClick()
        assertEquals(main, next(s))
    }
}
