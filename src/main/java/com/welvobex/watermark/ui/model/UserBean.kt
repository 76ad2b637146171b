package com.welvobex.watermark.ui.model

import java.io.Serializable

/***
描述:用户实体
 */
data class UserBean(var id:Int,var username: String,var token: String,var expiry_time: Long,var vip_remaining_time: Int,var vip_end_time: Int,var free_times: Int,var loginType: Int, var name: String,var iconurl: String) : Serializable
