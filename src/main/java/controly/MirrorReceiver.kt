package controly

/**
 * Scales a piece of signed 16-bit little-endian sound to [percent] of full, over its
 * first [count] bytes.
 */
internal fun louder(bytes: ByteArray, count: Int, percent: Int): ByteArray {
    // Full volume passes the bytes through untouched.
    if (percent >= 100) return bytes
    // An odd last byte is left at zero.
    val out = ByteArray(count)
    var i = 0
    while (i + 1 < count) {
        // The high byte keeps its sign. Bytes 0x10, 0x02 make 528, which at 50% becomes 264,
        // stored as 0x08, 0x01. A negative percent gives silence.
        val value = ((bytes[i + 1].toInt() shl 8) or (bytes[i].toInt() and 0xFF)) *
            maxOf(0, percent) / 100
        out[i] = value.toByte()
        out[i + 1] = (value shr 8).toByte()
        i += 2
    }
    return out
}
