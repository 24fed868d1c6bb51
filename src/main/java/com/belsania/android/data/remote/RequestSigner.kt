/*
 * Returns a lowercase hex HMAC-SHA256 signature, keyed with the secret's UTF-8 bytes. It signs the
 * method, raw target, timestamp and hex SHA-256 of the body, joined by newlines.
 */
package com.belsania.android.data.remote

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object RequestSigner {
    fun sign(secret: String, method: String, rawTarget: String, timestamp: Long, body: ByteArray): String {
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val bodyHash = hex(MessageDigest.getInstance("SHA-256").digest(body))
        val material = "$method\n$rawTarget\n$timestamp\n$bodyHash"
        return hex(Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        }.doFinal(material.toByteArray()))
    }
}
