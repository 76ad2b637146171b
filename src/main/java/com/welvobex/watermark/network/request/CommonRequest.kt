package com.welvobex.watermark.network.request

import okhttp3.FormBody
import okhttp3.Request

object CommonRequest {
    /** A POST whose form body holds every entry of params.urlParams. */
    fun createPostRequest(url: String, params: RequestParams): Request {
        val body = FormBody.Builder()
        for ((key, value) in params.urlParams) {
            body.add(key, value)
        }
        return Request.Builder().url(url).post(body.build()).build()
    }
}
