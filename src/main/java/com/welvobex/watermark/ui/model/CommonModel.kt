package com.welvobex.watermark.ui.model

import java.io.Serializable

/**
 * Description:只有状态码和提示的通用返回
 */
data class CommonModel(val code: Int, val msg: String) : Serializable
