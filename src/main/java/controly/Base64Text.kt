/*
 * Encodes bytes as standard padded Base64 text, turning each group of three input bytes into four
 * characters.
 */
package controly

object Base64Text {
    private const val LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    fun of(bytes: ByteArray): String {
        val out = StringBuilder()
        var i = 0
        while (i < bytes.size) {
            var bits = 0
            for (n in 0 until 3) {
                bits = (bits shl 8) or (if (i + n < bytes.size) bytes[i + n].toInt() and 0xff else 0)
            }
            // Counts the real bytes in this group: one byte writes two letters then "==", and two
            // bytes write three letters then "=".
            val remaining = (bytes.size - i).coerceAtMost(3)
            for (n in 0 until 4) {
                out.append(if (n <= remaining) LETTERS[(bits shr (18 - 6 * n)) and 63] else '=')
            }
            i += 3
        }
        return out.toString()
    }
}
