package com.welvobex.watermark.ui.model

import java.io.Serializable

/***
Description: Version update infomation model
 */
data class VersionBean(
    val down_url: String,
    val version_id: Int,
    val update_content: String
) : Serializable
