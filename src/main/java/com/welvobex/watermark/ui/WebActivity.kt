package com.welvobex.watermark.ui

import android.view.View
import android.webkit.WebViewClient
import com.welvobex.watermark.R
import com.welvobex.watermark.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_web.*

/**
 * Shows the page whose address comes in the extras as "url" (agreements, privacy, purchase).
 */
class WebActivity : BaseActivity() {

    override fun getLayoutResId(): Int {
        return R.layout.activity_web
    }

    override fun initData() {
    }

    override fun init() {
        super.init()
        initViewsWithClick(R.id.iv_back)
        // The purchase page needs JavaScript; the client keeps followed links inside this view.
        web_view.settings.javaScriptEnabled = true
        web_view.webViewClient = WebViewClient()
        web_view.loadUrl(intent.extras?.getString("url").orEmpty())
    }

    override fun onViewClick(v: View?) {
        when (v!!.id) {
            R.id.iv_back -> {
                finish()
            }
        }
    }

    // Back walks the page history first and closes the screen only when there is none left.
    override fun onBackPressed() {
        if (web_view.canGoBack()) {
            web_view.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
