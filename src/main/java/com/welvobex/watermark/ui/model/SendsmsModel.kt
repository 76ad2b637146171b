package com.welvobex.watermark.ui.model

import java.io.Serializable

/**
 * Description:发送验证码
 */
data class SendsmsModel(val code: Int, val msg: String, val info: SendsmsBean?) : Serializable
