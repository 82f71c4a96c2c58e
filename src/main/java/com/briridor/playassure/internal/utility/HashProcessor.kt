/*
 * Feeds UTF-8 strings, byte arrays or buffers into one SHA-256 digest. hash finishes the digest,
 * which also resets it for the next input, and stores the uppercase hex result in lastHash.
 */
package com.briridor.playassure.internal.utility

import java.nio.ByteBuffer
import java.security.MessageDigest

internal class HashProcessor {
    private val HEX_CHARS = "0123456789ABCDEF".toCharArray()
    private val digest = MessageDigest.getInstance("SHA-256")
    private var _lastHash: String? = null

    val lastHash: String
        get() = _lastHash ?: ""

    fun update(data: String) {
        digest.update(data.toByteArray(Charsets.UTF_8))
    }

    fun update(data: ByteArray) {
        digest.update(data)
    }

    fun update(data: ByteBuffer) {
        digest.update(data)
    }

    fun hash(): String {
        _lastHash = printHexBinary(digest.digest())
        return lastHash
    }

    private fun printHexBinary(data: ByteArray): String {
        val hex = StringBuilder(data.size * 2)
        data.forEach { byte ->
            val value = byte.toInt()
            // Shifting and then masking keeps only the high nibble and drops the sign-extended
            // bits of negative bytes; byte -1 gives "FF".
            hex.append(HEX_CHARS[value shr 4 and 0x0f])
            hex.append(HEX_CHARS[value and 0x0f])
        }
        return hex.toString()
    }
}
