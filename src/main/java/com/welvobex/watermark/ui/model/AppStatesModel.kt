package com.welvobex.watermark.ui.model

import java.io.Serializable

/**
 * Description:功能统计，保存前的检查结果
 */
data class AppStatesModel(val code: Int, val msg: String, val info: AppStatesBean?) : Serializable

/** status: 1 allowed, 2 no VIP and no free saves, 3 not logged in or token expired, 4 account frozen. */
data class AppStatesBean(val status: Int) : Serializable
