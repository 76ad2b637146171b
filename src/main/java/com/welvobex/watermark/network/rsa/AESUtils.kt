/*
 * Wraps the JDK AES cipher: generateKey makes a random 128-bit key, and encrypt and decrypt run
 * UTF-8 text through AES/ECB/PKCS5Padding using raw key bytes, with each call building its own
 * Cipher.
 */
package com.welvobex.watermark.network.rsa

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AESUtils {
    private const val TRANSFORMATION = "AES/ECB/PKCS5Padding"

    /** A fresh random AES-128 key. */
    fun generateKey(): SecretKey {
        val generator = KeyGenerator.getInstance("AES")
        generator.init(128)
        return generator.generateKey()
    }

    fun encrypt(text: String, key: ByteArray): ByteArray =
        cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.toByteArray(Charsets.UTF_8))

    fun decrypt(data: ByteArray, key: ByteArray): String =
        String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), Charsets.UTF_8)

    /**
     * The key array must be 16, 24 or 32 bytes long, or init throws InvalidKeyException.
     */
    private fun cipher(mode: Int, key: ByteArray): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(mode, SecretKeySpec(key, "AES"))
        return cipher
    }
}
