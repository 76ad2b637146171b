package com.welvobex.watermark.network.rsa

import android.util.Base64

/**
 * An "info" value is Base64 of one RSA block (the wrapped AES key) followed by the AES cipher text.
 */
object Base64Utils {
    /** Bytes in one block of the 2048-bit RSA key. */
    private const val RSA_BLOCK = 2048 / 8

    fun encode(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)

    /** The RSA block at the start of the decoded info. */
    fun base64DecRSA(info: String): ByteArray = Base64.decode(info, Base64.DEFAULT).copyOfRange(0, RSA_BLOCK)

    /** Everything after the RSA block. */
    fun base64DecAES(info: String): ByteArray = Base64.decode(info, Base64.DEFAULT).let { it.copyOfRange(RSA_BLOCK, it.size) }
}
