/*
 * Server reply with a status code, a message and a QQ number in info, which may be null.
 */
package com.welvobex.watermark.ui.model

import java.io.Serializable

/**
 * Description:客服QQ
 */
data class KefuQQModel(val code: Int, val msg: String, val info: KefuQQBean?) : Serializable

data class KefuQQBean(val qq: Long) : Serializable
