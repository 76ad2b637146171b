package com.welvobex.watermark.network.rsa

import android.util.Base64
import java.io.InputStream
import java.security.Key
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object RSAUtils {
    /** Named in full: a bare "RSA" is not PKCS#1 padded on every Android version. */
    private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"

    /** Reads a PEM "PUBLIC KEY" (X.509 SubjectPublicKeyInfo) and closes the stream. */
    fun loadPublicKey(input: InputStream): RSAPublicKey {
        val pem = input.bufferedReader().use { it.readText() }
        val body = pem.lines().filter { !it.startsWith("-----") }.joinToString("")
        val spec = X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT))
        return KeyFactory.getInstance("RSA").generatePublic(spec) as RSAPublicKey
    }

    fun encryptByPublicKey(data: ByteArray, key: RSAPublicKey): ByteArray = doCipher(Cipher.ENCRYPT_MODE, key, data)

    /** Opens a block the server encrypted with its private key. */
    fun decryptByPublicKey(data: ByteArray, key: RSAPublicKey): ByteArray = doCipher(Cipher.DECRYPT_MODE, key, data)

    private fun doCipher(mode: Int, key: Key, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(mode, key)
        return cipher.doFinal(data)
    }
}
