package com.welvobex.watermark.utils

import java.security.MessageDigest

object MD5Util {
    /** MD5 of the UTF-8 text as 32 lowercase hex digits. */
    @JvmStatic
    fun string2MD5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
