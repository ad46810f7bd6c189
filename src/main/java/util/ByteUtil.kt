/*
 * Parses hex pairs to bytes: "0aFF" gives 10, -1.
 */
package util

object ByteUtil {
    fun toBytes(hex: String): ByteArray = ByteArray(hex.length / 2) {
        hex.substring(it * 2, it * 2 + 2).toInt(16).toByte()
    }
}
