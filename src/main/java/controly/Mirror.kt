/*
 * Builds and parses the byte framing of the mirror stream. A handshake frame is a 7-byte lead
 * followed by text, and `start` returns the code and text length so the caller knows how many
 * bytes to read next. After the handshake, packets carry typed payloads whose length the reader
 * learns from `readHeader` before reading the payload. Video configuration payloads are split into
 * NAL units with `parts` to find the SPS and PPS. `withStartCodes` turns length-prefixed units
 * into the Annex-B form that `parts` reads.
 */
package controly

/**
 * Framing for the mirror stream.
 *
 *   HELLO / ANSWER  "CMIR" magic, code byte, u16 length, utf-8 text
 *   PACKET          14-byte header (type, flags, u64 micros, u32 length) + payload
 */
object Mirror {
    const val VERSION = 1

    const val VIDEO_CONFIG = 0x01
    const val VIDEO = 0x02
    const val AUDIO_CONFIG = 0x03
    const val AUDIO = 0x04
    const val ROTATE = 0x05
    const val PING = 0x06
    const val BYE = 0x07

    const val KEYFRAME = 0x01

    const val HELLO_START = 0x07
    const val ANSWER_START = 0x07
    const val HEADER = 14
    const val MAX_KEY = 200
    const val MAX_TEXT = 500
    const val MAX_PAYLOAD = 3_000_000
    const val PING_EVERY_MS = 2_000L
    const val SILENT_MS = 12_000

    private val MAGIC = byteArrayOf('C'.code.toByte(), 'M'.code.toByte(), 'I'.code.toByte(), 'R'.code.toByte())

    /**
     * The length field counts UTF-8 bytes, not characters, so the text "aé" is written with length
     * 3. All multi-byte fields are big-endian.
     */
    private fun framed(code: Int, text: String): ByteArray {
        val body = text.encodeToByteArray()
        val out = ByteArray(7 + body.size)
        MAGIC.copyInto(out, 0)
        out[4] = code.toByte()
        out[5] = (body.size shr 8).toByte()
        out[6] = body.size.toByte()
        body.copyInto(out, 7)
        return out
    }

    /**
     * Reads only the 7-byte lead. It returns null if the bytes are short, the magic differs, or
     * the declared text length exceeds `longest`.
     */
    private fun start(bytes: ByteArray, longest: Int): Start? {
        if (bytes.size < 7 || !MAGIC.indices.all { bytes[it] == MAGIC[it] }) return null
        val length = ((bytes[5].toInt() and 0xff) shl 8) or (bytes[6].toInt() and 0xff)
        if (length > longest) return null
        return Start(bytes[4].toInt() and 0xff, length)
    }

    // Carries the mirror key, capped at MAX_KEY UTF-8 bytes.
    fun hello(key: String): ByteArray = framed(0x01, fitBytes(key, MAX_KEY))

    private fun fitBytes(text: String, limit: Int): String {
        var end = minOf(text.length, limit)
        while (end > 0 && text.substring(0, end).encodeToByteArray().size > limit) end--
        if (end > 0 && end < text.length && text[end - 1].isHighSurrogate()) end--
        return text.substring(0, end)
    }

    /**
     * Only code 0x01 with a non-empty key passes, so an empty key is refused before any text is
     * read.
     */
    fun helloStart(bytes: ByteArray): Start? =
        start(bytes, MAX_KEY)?.takeIf { it.code == 0x01 && it.length > 0 }

    // Code 0 with no text means accepted; otherwise code 1 carries the refusal reason.
    fun answer(problem: String): ByteArray = framed(if (problem.isEmpty()) 0x00 else 0x01, problem.take(150))

    /**
     * Any code is accepted here. The reader allows up to MAX_TEXT bytes, although `answer` sends
     * at most 150 characters.
     */
    fun answerStart(bytes: ByteArray): Start? = start(bytes, MAX_TEXT)

    fun header(type: Int, flags: Int, micros: Long, length: Int): ByteArray {
        val out = ByteArray(HEADER)
        out[0] = type.toByte()
        out[1] = flags.toByte()
        // The micros value goes into bytes 2..9 and the length into bytes 10..13, most significant
        // byte first. For example, length 300 becomes 00 00 01 2C.
        for (i in 0 until 8) out[2 + i] = (micros shr (8 * (7 - i))).toByte()
        for (i in 0 until 4) out[10 + i] = (length shr (8 * (3 - i))).toByte()
        return out
    }

    fun packet(type: Int, flags: Int, micros: Long, payload: ByteArray): ByteArray =
        header(type, flags, micros, payload.size) + payload

    fun readHeader(bytes: ByteArray): Header? {
        if (bytes.size < HEADER) return null
        var micros = 0L
        for (i in 0 until 8) micros = (micros shl 8) or (bytes[2 + i].toLong() and 0xff)
        var length = 0
        for (i in 0 until 4) length = (length shl 8) or (bytes[10 + i].toInt() and 0xff)
        // A length with its top bit set reads as negative in an Int, so this check rejects it
        // along with anything above MAX_PAYLOAD.
        if (length < 0 || length > MAX_PAYLOAD) return null
        return Header(bytes[0].toInt() and 0xff, bytes[1].toInt() and 0xff, micros, length)
    }

    // Layout: width and height as u16, then the Annex-B parameter sets.
    fun videoConfig(width: Int, height: Int, settings: ByteArray): ByteArray =
        byteArrayOf(
            (width shr 8).toByte(), width.toByte(),
            (height shr 8).toByte(), height.toByte(),
        ) + settings

    fun readVideoConfig(bytes: ByteArray): VideoConfig? {
        if (bytes.size < 4) return null
        val width = readUnsignedShort(bytes, 0)
        val height = readUnsignedShort(bytes, 2)
        // Both sides must lie in 16..4096. The parameter sets are searched only after this check
        // passes.
        if (width !in 16..4096 || height !in 16..4096) return null
        val nals = parts(bytes.copyOfRange(4, bytes.size))
        // Each unit returned by `parts` starts with a 4-byte start code. `partType` reads the
        // header byte after it, where 7 is SPS and 8 is PPS, and the first unit of each type wins.
        val sps = nals.firstOrNull { partType(it) == 7 } ?: return null
        val pps = nals.firstOrNull { partType(it) == 8 } ?: return null
        return VideoConfig(width, height, sps, pps)
    }

    // Layout: rate u32 + channels u8.
    fun audioConfig(rate: Int, channels: Int): ByteArray =
        byteArrayOf(
            (rate shr 24).toByte(), (rate shr 16).toByte(), (rate shr 8).toByte(), rate.toByte(),
            channels.toByte(),
        )

    fun readAudioConfig(bytes: ByteArray): Pair<Int, Int>? {
        if (bytes.size < 5) return null
        var rate = 0
        for (i in 0 until 4) rate = (rate shl 8) or (bytes[i].toInt() and 0xff)
        val channels = bytes[4].toInt()
        // The channel byte is read signed, but only 1 or 2 pass this check.
        if (rate !in 8000..96000 || channels !in 1..2) return null
        return rate to channels
    }

    // Splits an Annex-B stream into NAL units, each prefixed with a 4-byte start code.
    fun parts(bytes: ByteArray): List<ByteArray> {
        val offsets = ArrayList<Pair<Int, Int>>()
        var i = 0
        while (i + 2 < bytes.size) {
            if (bytes[i] == 0.toByte() && bytes[i + 1] == 0.toByte() && bytes[i + 2] == 1.toByte()) {
                // A zero byte just before 00 00 01 belongs to a 4-byte start code. The unit
                // therefore starts one byte earlier, and the previous unit stops before that zero.
                // For example, in 00 00 00 01 65 the match is at i=1, prefix is 0 and the payload
                // begins at 4.
                val prefix = if (i > 0 && bytes[i - 1] == 0.toByte()) i - 1 else i
                offsets.add(prefix to i + 3)
                i += 3
            } else i++
        }
        // Each unit runs from the end of its start code to the prefix of the next one. Bytes
        // before the first start code are dropped, and input with no start code yields an empty
        // list.
        return offsets.mapIndexed { index, (_, begin) ->
            val end = if (index + 1 < offsets.size) offsets[index + 1].first else bytes.size
            byteArrayOf(0, 0, 0, 1) + bytes.copyOfRange(begin, end)
        }
    }

    /**
     * Units with no byte after the start code report type 0.
     */
    fun partType(part: ByteArray): Int = if (part.size > 4) part[4].toInt() and 0x1f else 0

    // Converts length-prefixed NAL units to Annex-B; null if the lengths do not fit the buffer.
    fun withStartCodes(bytes: ByteArray, lengthSize: Int = 4): ByteArray? {
        if (lengthSize !in 1..4) return null
        val out = ArrayList<ByteArray>()
        var total = 0
        var at = 0
        while (at < bytes.size) {
            if (at + lengthSize > bytes.size) return null
            var length = 0
            for (i in 0 until lengthSize) length = (length shl 8) or (bytes[at + i].toInt() and 0xff)
            at += lengthSize
            // A zero length or one that overruns the remaining bytes fails the whole conversion
            // rather than truncating it.
            if (length <= 0 || length > bytes.size - at) return null
            out.add(byteArrayOf(0, 0, 0, 1))
            out.add(bytes.copyOfRange(at, at + length))
            at += length
            total += 4 + length
        }
        // Parts are gathered first and copied once into a buffer of the summed size, avoiding
        // repeated array concatenation.
        val joined = ByteArray(total)
        var into = 0
        for (part in out) {
            part.copyInto(joined, into)
            into += part.size
        }
        return joined
    }

    private fun readUnsignedShort(bytes: ByteArray, at: Int): Int =
        ((bytes[at].toInt() and 0xff) shl 8) or (bytes[at + 1].toInt() and 0xff)

    // Scales down so the longer side is at most longest, keeping both sides even and at least 2.
    fun fit(width: Int, height: Int, longest: Int = 1280): Pair<Int, Int> {
        val biggest = maxOf(width, height)
        // Never scales up. For example, 1000x600 with `longest` 500 gives scale 0.5 and the result
        // 500x300.
        val scale = if (biggest > longest) longest.toDouble() / biggest else 1.0
        return fitEven(width * scale) to fitEven(height * scale)
    }

    /**
     * Truncates down to an even number with a floor of 2, so 601.0 becomes 600 and 1.0 becomes 2.
     */
    private fun fitEven(value: Double): Int = maxOf(2, (value / 2).toInt() * 2)

    class Header(val type: Int, val flags: Int, val micros: Long, val length: Int)
    /**
     * `length` is the text byte count still to be read after the 7-byte lead.
     */
    class Start(val code: Int, val length: Int)
    class VideoConfig(val width: Int, val height: Int, val sps: ByteArray, val pps: ByteArray)
}
