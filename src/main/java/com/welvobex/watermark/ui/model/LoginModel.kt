package com.welvobex.watermark.ui.model

import java.io.Serializable

/**
 * Description:登入
 */
data class LoginModel(val code: Int, val msg: String, val info: UserBean?) : Serializable
