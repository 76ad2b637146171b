/*
 * Sets up process-wide services at app start. It stores the Application in a companion property,
 * configures the analytics and share platforms, and starts the ad SDK. When
 * TimeUtils.isTodayFirstLogin() returns true, it also sends a start-state report to the server.
 * The report's result is only logged, so nothing waits on it, and instance() can be used only
 * after onCreate has run.
 */
package com.welvobex.watermark.ui

import android.app.Application
import android.util.Log
import com.welvobex.watermark.network.https.HttpsManager
import com.welvobex.watermark.network.listener.IDisponseDataListener
import com.welvobex.watermark.utils.TimeUtils
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig
import kotlin.properties.Delegates

class MyApplication : Application() {

    companion object {
        /**
         * Delegates.notNull makes a read before onCreate assigns it throw IllegalStateException
         * instead of returning null.
         */
        private var instance: MyApplication by Delegates.notNull()

        fun instance(): MyApplication {
            return instance
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so that instance() already works for anything run later in this method.
        instance = this
        initUM()
        initTTAd()

        if (TimeUtils.isTodayFirstLogin()){
            appStartStates()
        }
    }

    private fun initTTAd() {
        val ttAdManager = TTAdSdk.getAdManager()
        ttAdManager.requestPermissionIfNecessary(this)
        TTAdSdk.init(this,
            TTAdConfig.Builder()
                .appId("YOUR_TT_APP_ID") // 穿山甲平台的媒体ID
                .useTextureView(false) //使用TextureView控件播放视频,默认为SurfaceView,当有SurfaceView冲突的场景，可以使用TextureView
                .appName("易涂视频去水印") // 应用展示名称
                .titleBarTheme(1) // Splash落地页主题颜色
                .allowShowNotify(true) // 是否显示通知条
                .allowShowPageWhenScreenLock(true)
                .debug(false) //测试阶段设置true可获得更多日志，发布时设置false
                .directDownloadNetworkType(4, 3)
                .supportMultiProcess(false) // 是否支持多进程
                .build()
        )
    }

    private fun initUM() {
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "")
        // AUTO mode lets the analytics library record page visits on its own, so activities need
        // no manual page calls.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY")
    }

    /**
     * Fire-and-forget: both callbacks only log toString() of the result, and a null result logs as
     * the text null.
     */
    private fun appStartStates() {
        HttpsManager.appStartStates(object : IDisponseDataListener {
            override fun onSuccess(resultObj: Any?) {
                Log.i("TAG",resultObj.toString())
            }

            override fun onFailure(reasonObj: Any?) {
                Log.i("TAG",reasonObj.toString())
            }

        })
    }
}
