/*
 * Callback contract for a task reporting its start, progress against a duration, and result.
 */
package com.welvobex.watermark.listener

interface IHandlerListener {
    fun onBegin()
    fun onProgress(progress: Int, duration: Int)
    fun onEnd(resultCode: Int, resultMsg: String?)
}
