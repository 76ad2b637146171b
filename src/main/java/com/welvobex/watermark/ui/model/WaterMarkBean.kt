package com.welvobex.watermark.ui.model

import java.io.Serializable

/***
Description: watermark model
 */
data class WaterMarkBean(val status:Int,val source:String,val url:String,val title:String,val cover_url:String,val video_url:String)
    : Serializable
