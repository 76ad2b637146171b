/*
 * Generic callback delivering one data value together with a time value.
 */
package com.welvobex.watermark.listener

interface ISingleCallback<T, V> {
    fun onSingleCallback(data: T, currentTime: V)
}
