package com.welvobex.watermark.ui

import android.content.Intent
import android.webkit.WebView
import com.welvobex.watermark.AppTest
import com.welvobex.watermark.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** WebActivity shows the URL it is given; Back walks the page history before closing. */
class WebActivityTest : AppTest() {
    @Test
    fun showsGivenUrlAndBackGoesBackInHistoryFirst() {
        val url = "http://m.app.example/mobile/video/xieyi.html"
        val a = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra("url", url)).setup().get()
        val web = a.findViewById<WebView>(R.id.web_view)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // The engine's part: the page loaded, then a link on it was followed.
        shadowOf(web).pushEntryToHistory(url)
        shadowOf(web).pushEntryToHistory("http://m.app.example/mobile/video/yinsi.html")
        a.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals(url, web.originalUrl)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
