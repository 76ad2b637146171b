package com.welvobex.watermark.network

import com.welvobex.watermark.network.cookie.SimpleCookieJar
import com.welvobex.watermark.network.response.CommonJsonCallback
import com.xiaopi.watermark.network.listener.DisponseDataHandle
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One OkHttp client for the whole app; cookies live in a SimpleCookieJar for as long as the process.
 */
object CommonOkHttpClient {
    private val mOkHttpClient: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(SimpleCookieJar())
        .build()

    /** Enqueues the request; the reply goes through CommonJsonCallback to the handle's listener. */
    fun post(request: Request, handle: DisponseDataHandle) {
        mOkHttpClient.newCall(request).enqueue(CommonJsonCallback(handle))
    }
}
