/*
 * Gathers string request parameters, set one at a time with put or copied from a map, next to a
 * separate map for file values.
 */
package com.welvobex.watermark.network.request

import java.util.concurrent.ConcurrentHashMap

/**
 * 请求参数
 */
class RequestParams {
    var urlParams: ConcurrentHashMap<String, String> = ConcurrentHashMap()
    var fileParams: ConcurrentHashMap<String, Any> = ConcurrentHashMap()

    constructor()
    /**
     * Each entry passes through put, so it lands in urlParams.
     */
    constructor(source: Map<String, String>) {
        for ((key, value) in source) {
            put(key, value)
        }
    }

    fun put(key: String, value: String) {
        urlParams[key] = value
    }
}
