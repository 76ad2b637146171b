/*
 * Failure carrying a code and message; reading msg throws when the message is null.
 */
package com.welvobex.watermark.network.exception

/**
 * @Description 自定义一个异常类，主要是用于处理当请求失败时的异常情况。
 */
class OkHttpException(private val mCode: Int, private val mMsg: Any?) :
    Exception() {

    val code: Int
        get() = mCode

    val msg: Any
        get() = mMsg!!
}
