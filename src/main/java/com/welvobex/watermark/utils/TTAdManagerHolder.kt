/*
 * Hands out the ad SDK's manager from TTAdSdk on each call.
 */
package com.welvobex.watermark.utils

import com.bytedance.sdk.openadsdk.TTAdManager
import com.bytedance.sdk.openadsdk.TTAdSdk

object TTAdManagerHolder {
    fun get(): TTAdManager = TTAdSdk.getAdManager()
}
