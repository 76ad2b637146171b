package com.welvobex.watermark.ui.model

import java.io.Serializable

/**
 * Description:广告位
 */
data class AdModel(val code: Int, val msg: String, val info: AdInfo) : Serializable

/** show_type: 1 none, 2 the SDK's splash ad, 3 the server's own images in ad_data. */
data class AdInfo(val show_type: Int, val ad_data: List<AdBean>) : Serializable

data class AdBean(val ad_img: String) : Serializable
