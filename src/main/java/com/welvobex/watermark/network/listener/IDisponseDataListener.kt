/*
 * Callback pair through which a request reports its result or its failure.
 */
package com.welvobex.watermark.network.listener

/**
 * 响应回调接口
 */
interface IDisponseDataListener {
    fun onSuccess(resultObj: Any?)
    fun onFailure(reasonObj: Any?)
}
