package com.welvobex.watermark.ui.model

import java.io.Serializable

/**
 * Description:版本更新信息类
 */
data class VersionModel(val code: Int, val msg: String, val info:VersionBean ) : Serializable
