/*
 * Response envelope holding a status code, a message and a WaterMarkBean payload; Serializable, so
 * it can be put into a Bundle.
 */
package com.welvobex.watermark.ui.model

import java.io.Serializable

data class WaterMarkModel (
    val code: Int ,

    val msg: String ,

    val info:WaterMarkBean

):Serializable
