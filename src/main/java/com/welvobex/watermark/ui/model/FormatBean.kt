package com.welvobex.watermark.ui.model

import java.io.Serializable

/***
Description: one target format of the convert screen and whether it is picked
 */
data class FormatBean(var format: String, var selected: Boolean) : Serializable
