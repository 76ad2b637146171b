/*
 * Shows the launch screen and uses a server ad-config request to decide how the user reaches
 * MainActivity: directly, after an SDK splash ad, or after a server image with a skip countdown.
 * init() creates the ad loader before requesting the config. Every path ends in gotoMain(), which
 * starts MainActivity and finishes this activity. The countdown timer is shared by countDown(),
 * the skip click and onDestroy(), and AD_TIME_OUT bounds both the countdown and the SDK load.
 */
package com.welvobex.watermark.ui

import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.constraintlayout.widget.ConstraintLayout
import com.welvobex.watermark.R
import com.welvobex.watermark.network.https.HttpsManager
import com.welvobex.watermark.network.listener.IDisponseDataListener
import com.welvobex.watermark.ui.base.BaseActivity
import com.welvobex.watermark.ui.model.AdInfo
import com.welvobex.watermark.ui.model.AdModel
import com.welvobex.watermark.utils.ActivityManager
import com.welvobex.watermark.utils.TTAdManagerHolder
import com.welvobex.watermark.utils.Tools
import com.welvobex.watermark.utils.loadAdImage
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAppDownloadListener
import com.bytedance.sdk.openadsdk.TTSplashAd

class SplashActivity : BaseActivity() {
    /**
     * In milliseconds, so 5000 gives a five-second countdown and a five-second SDK load limit.
     */
    private val AD_TIME_OUT = 5000
    private val mCodeId = "YOUR_SPLASH_CODE_ID"
    private var mIsExpress = false //是否请求模板广告
    private var mTTAdNative: TTAdNative? = null
    /**
     * Stays null until countDown() runs, and is cancelled on skip and in onDestroy so that its
     * onFinish does not navigate again.
     */
    private var mTimer: CountDownTimer? = null

    val TAG = SplashActivity::class.simpleName

    override fun getLayoutResId(): Int {
        return R.layout.activity_splash
    }

    override fun initData() {}

    override fun init() {
        super.init()
        initViewsWithClick(R.id.btn_skip)


        // Created before the config request so that loadSplashAd, reached from that request's
        // callback, already has a loader; the !! there relies on this order.
        mTTAdNative = TTAdManagerHolder.get().createAdNative(this)

        // show_type picks the path: 1 goes straight to main, 2 loads the SDK splash ad, and 3
        // shows the server image with a local countdown. A failed request goes straight to main.
        HttpsManager.getAd(1, 0, object : IDisponseDataListener {
            override fun onSuccess(resultObj: Any?) {
                // The cast assumes the success payload is an AdModel and throws ClassCastException
                // if it is anything else.
                val info: AdInfo = (resultObj as AdModel).info

                when (info.show_type) {
                    1 -> gotoMain()
                    2 -> loadSplashAd()
                    3 -> {
                        val ivSplash = findViewById<ImageView>(R.id.iv_splash)
                        // Only the first ad_data entry is shown, and the image stays up until
                        // countDown() finishes or the user skips.
                        ivSplash.loadAdImage(info.ad_data[0].ad_img)
                        countDown()
                    }
                }
            }

            override fun onFailure(reasonObj: Any?) {
                Log.i("TAG", reasonObj.toString())
                gotoMain()
            }

        })

    }

    private fun countDown() {
        val skipView = findViewById<TextView>(R.id.btn_skip)
        skipView.visibility = View.VISIBLE
        // Ticks every 1000 ms over AD_TIME_OUT, and the first tick arrives right away with about
        // 5000 ms left.
        mTimer = object : CountDownTimer(AD_TIME_OUT.toLong(), 1000) {
            override fun onTick(l: Long) {
                // Integer division truncates, so 4999 ms left shows as 4 seconds.
                skipView.text = "跳过" + "(" + l / 1000 + "秒)"
            }

            override fun onFinish() {
                gotoMain()
            }
        }
        mTimer?.start()
    }

    override fun onViewClick(v: View?) {
        // Cancelling first stops the timer's onFinish from calling gotoMain a second time after
        // this call.
        mTimer!!.cancel()
        gotoMain()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a running countdown so it cannot start MainActivity after this activity is
        // destroyed.
        mTimer?.cancel()
    }

    fun gotoMain(){
        ActivityManager.go2Activity(this, MainActivity::class.java)
        // finish() removes the splash from the back stack, so pressing Back in MainActivity does
        // not return here.
        finish()
    }

    private fun loadSplashAd() {
        // mIsExpress is never changed in this class, so the image-size slot of 1080 by 1920 is
        // requested; the other branch asks for the same size as a float express view size.
        val adSlot: AdSlot = if (mIsExpress) {
            AdSlot.Builder()
                .setCodeId(mCodeId)
                .setExpressViewAcceptedSize(1080f, 1920f)
                .build()
        } else {
            AdSlot.Builder()
                .setCodeId(mCodeId)
                .setImageAcceptedSize(1080, 1920)
                .build()
        }
        //开始请求广告
        mTTAdNative!!.loadSplashAd(adSlot, object : TTAdNative.SplashAdListener {

            // Both load errors and timeouts show a toast and go straight to main, so a failed ad
            // never leaves the user stuck on the splash.
            @MainThread
            override fun onError(i: Int, s: String) {
                Log.d(TAG, s)
                Tools.showToast(s)
                gotoMain()
            }

            @MainThread
            override fun onTimeout() {
                Tools.showToast("开屏广告加载超时")
                gotoMain()
            }

            @MainThread
            override fun onSplashAdLoad(ad: TTSplashAd) {
                Log.d(TAG, "开屏广告请求成功")
                //获取SplashView
                val view: View = ad.getSplashView()
                // The ad is attached only when the container exists and the activity is not
                // finishing; removeAllViews clears whatever the container held, so only the ad
                // view remains.
                if (view != null && findViewById<ConstraintLayout>(R.id.splash_container) != null && !isFinishing) {
                    findViewById<ConstraintLayout>(R.id.splash_container).removeAllViews()
                    //把SplashView 添加到ViewGroup中
                    findViewById<ConstraintLayout>(R.id.splash_container).addView(view)
                } else {
                    gotoMain()
                }
                //设置SplashView的交互监听器
                ad.setSplashInteractionListener(object : TTSplashAd.AdInteractionListener {
                    override fun onAdClicked(view: View, i: Int) {
                        Log.d(TAG, "onAdClicked")
                        Tools.showToast("开屏广告点击")
                    }

                    override fun onAdShow(view: View, i: Int) {
                        Log.d(TAG, "onAdShow")
                        Tools.showToast("开屏广告展示")
                    }

                    // Skip and the ad's own countdown end both lead to main, while click and show
                    // only give toast feedback.
                    override fun onAdSkip() {
                        Log.d(TAG, "onAdSkip")
                        Tools.showToast("开屏广告跳过")
                        gotoMain()
                    }

                    override fun onAdTimeOver() {
                        Log.d(TAG, "onAdTimeOver")
                        Tools.showToast("开屏广告倒计时结束")
                        gotoMain()
                    }
                })
                // 下载类广告
                if (ad.getInteractionType() == 4) {
                    ad.setDownloadListener(object : TTAppDownloadListener {
                        // Limits the downloading toast to the first progress callback, since
                        // onDownloadActive can fire many times during one download; the pause and
                        // failure toasts show on every call.
                        var hasShow = false
                        override fun onIdle() {}
                        override fun onDownloadActive(
                            totalBytes: Long,
                            currBytes: Long,
                            fileName: String,
                            appName: String
                        ) {
                            if (!hasShow) {
                                Tools.showToast("下载中...")
                                hasShow = true
                            }
                        }

                        override fun onDownloadPaused(
                            totalBytes: Long,
                            currBytes: Long,
                            fileName: String,
                            appName: String
                        ) {
                            Tools.showToast("下载暂停...")
                        }

                        override fun onDownloadFailed(
                            totalBytes: Long,
                            currBytes: Long,
                            fileName: String,
                            appName: String
                        ) {
                            Tools.showToast("下载失败...")
                        }

                        override fun onDownloadFinished(totalBytes: Long, fileName: String, appName: String) {
                            Tools.showToast("下载完成...")
                        }

                        override fun onInstalled(fileName: String, appName: String) {
                            Tools.showToast("安装完成...")
                        }
                        }
                    )
                }
            }
        }, AD_TIME_OUT)
    }
}
