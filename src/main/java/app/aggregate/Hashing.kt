package app.aggregate

import java.security.MessageDigest

/**
 * Lowercase-hex SHA-256 over an ordered list of parts.
 *
 * Each part is length-prefixed before hashing, so ("ab","c") and ("a","bc") can never
 * collide — the boundary between parts is part of the hashed data. A null part is
 * hashed with length -1 and no bytes, so it differs from an empty part.
 */
object Hashing {
    fun digest(parts: List<String?>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        for (part in parts) {
            val bytes = part?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
            // The length is in UTF-8 bytes. ("ab","c") feeds "2:ab1:c", ("a","bc") feeds
            // "1:a2:bc", and null feeds "-1:".
            digest.update("${if (part == null) -1 else bytes.size}:".toByteArray(Charsets.UTF_8))
            digest.update(bytes)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
