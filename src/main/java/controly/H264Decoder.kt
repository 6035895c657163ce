package controly

import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture

/**
 * Turns H.264 video into pictures, using Windows' own decoder called directly through Media
 * Foundation.
 *
 * It is held open for the whole session rather than opened for each picture.
 */
class H264Decoder(
    private val width: Int,
    private val height: Int,
) : AutoCloseable {

    private var transform: Pointer? = null

    /**
     * The size the decoder actually gives pictures at, which may be rounded up from what we asked
     * for. It is taken from Windows in [chooseOutput].
     */
    private var codedWidth = width
    private var codedHeight = height

    /**
     * The distance between one row of the picture in memory and the next, which can be more than
     * the width.
     */
    private var stride = width

    private var outputSize = 0
    private var time = 0L
    private var started = false

    /**
     * Where Media Foundation is missing (not Windows, or Windows without its media parts), jcodec's
     * decoder from Maven Central does the decoding. Null after close.
     */
    private var elsewhere = if (mediaFoundation) null else org.jcodec.codecs.h264.H264Decoder()

    init {
        if (elsewhere == null) openMediaFoundation()
    }

    /**
     * Opens the decoder. Throws if it cannot.
     */
    private fun openMediaFoundation() {
        Ole32.INSTANCE.CoInitializeEx(null, 0)

        mf("MFStartup").invokeInt(arrayOf(2 shl 16 or 0x70 /* MF_VERSION */, 1 /* MFSTARTUP_FULL */))
            .also { check(it, "start") }
        // close shuts down Media Foundation and COM only once this is set.
        started = true

        try {
            // Windows' own H.264 decoder is a Media Foundation MFT. CoCreateInstance hands one out.
            val out = PointerByReference()
            NativeLibrary.getInstance("ole32").getFunction("CoCreateInstance")
                .invokeInt(
                    arrayOf(
                        pointerOf(CLSID_DECODER), null, 1 /* CLSCTX_INPROC_SERVER */,
                        pointerOf(IID_TRANSFORM), out,
                    ),
                ).also { check(it, "open") }

            val made = out.value
            transform = made

            // Keeps the decoder from holding on to several frames before it shows any of them.
            lowDelay(made)

            // The input type has to be set before any output type can even be listed.
            val input = newType()
            try {
                setGuid(input, MAJOR_TYPE, VIDEO)
                setGuid(input, SUBTYPE, H264)
                // Width goes in the high 32 bits and height in the low 32. For example 1920 × 1080
                // packs to 0x0000078000000438.
                call(input, SET_UINT64, pointerOf(FRAME_SIZE), width.toLong() shl 32 or height.toLong())
                    .also { check(it, "describe the video") }
                call(made, SET_INPUT_TYPE, 0, input, 0).also { check(it, "accept the video") }
            } finally {
                release(input)
            }

            chooseOutput()

            // Tell the decoder that a stream is starting.
            call(made, PROCESS_MESSAGE, BEGIN_STREAMING, Pointer.NULL)
            call(made, PROCESS_MESSAGE, START_OF_STREAM, Pointer.NULL)
        } catch (e: Throwable) {
            // close copes with a half-opened decoder: a transform that was never made is skipped.
            close()
            throw e
        }
    }

    /**
     * Puts one access unit through the decoder and hands back the pictures it gave us, of which
     * there may be none or several.
     */
    fun decode(bytes: ByteArray): List<DecodedPicture> {
        elsewhere?.let { return decodeElsewhere(it, bytes) }
        // After close, decode gives back nothing instead of calling into a released object.
        val using = transform ?: return emptyList()
        val (sample, buffer) = sampleHolding(bytes.size)
        val out = ArrayList<DecodedPicture>()
        try {
            fill(buffer, bytes)

            time += 333_333 // In 100-nanosecond units: a thirtieth of a second per picture.
            call(sample, SET_SAMPLE_TIME, time)

            var result = call(using, PROCESS_INPUT, 0, sample, 0)

            // A full decoder refuses input until some of its output has been taken, so take it and
            // try again.
            if (result == NOT_ACCEPTING) {
                drain(out)
                result = call(using, PROCESS_INPUT, 0, sample, 0)
            }
            check(result, "take a picture")

            drain(out)
        } finally {
            release(sample)
            release(buffer)
        }
        return out
    }

    /**
     * Decodes with jcodec, then lays its planes out as NV12 so that [colours] converts them as it
     * does Windows' pictures. jcodec keeps each value less 128.
     */
    private fun decodeElsewhere(using: org.jcodec.codecs.h264.H264Decoder, bytes: ByteArray): List<DecodedPicture> {
        // A new buffer each time: the decoder keeps earlier pictures to refer back to.
        val buffer = Picture.create((width + 15) and 15.inv(), (height + 15) and 15.inv(), ColorSpace.YUV420J).data
        val made = using.decodeFrame(ByteBuffer.wrap(bytes), buffer) ?: return emptyList()
        codedWidth = made.width
        codedHeight = made.height
        stride = made.width
        val nv12 = ByteArray(stride * codedHeight * 3 / 2)
        val bright = made.getPlaneData(0)
        for (i in 0 until stride * codedHeight) nv12[i] = (bright[i] + 128).toByte()
        val blue = made.getPlaneData(1)
        val red = made.getPlaneData(2)
        val colourStart = stride * codedHeight
        for (i in 0 until stride * codedHeight / 4) {
            nv12[colourStart + 2 * i] = (blue[i] + 128).toByte()
            nv12[colourStart + 2 * i + 1] = (red[i] + 128).toByte()
        }
        return listOf(colours(nv12))
    }

    /**
     * Takes out every picture the decoder has ready.
     */
    private fun drain(into: MutableList<DecodedPicture>) {
        val using = transform ?: return
        // The decoder may change what it gives us, but not more than three times in one go.
        var changes = 0
        while (true) {
            val (sample, buffer) = sampleHolding(outputSize)
            try {
                // MFT_OUTPUT_DATA_BUFFER: dwStreamID at 0, pSample at 8, dwStatus at 16 and pEvents
                // at 24 - 32 bytes in all on 64-bit Windows.
                val output = Memory(32).apply { clear() }
                output.setPointer(8, sample)
                val status = IntByReference()

                val result = call(using, PROCESS_OUTPUT, 0, 1, output, status)

                // Any events the decoder hands back are ours to release.
                output.getPointer(24)?.let(::release)

                when (result) {
                    NEED_MORE_INPUT -> return
                    // The output type must be chosen again. The new outputSize takes effect on the
                    // next pass, and the old sample is released by the finally block.
                    STREAM_CHANGE -> {
                        if (++changes > 3) {
                            throw H264DecoderProblem("Windows' video decoder kept changing its mind.")
                        }
                        chooseOutput()
                        continue
                    }
                    else -> check(result, "give a picture back")
                }

                read(sample)?.let { into.add(it) }
            } finally {
                release(sample)
                release(buffer)
            }
        }
    }

    /**
     * Copies one picture out of a sample, or returns null if its buffer is too small to hold one.
     */
    private fun read(sample: Pointer): DecodedPicture? {
        val out = PointerByReference()
        call(sample, CONTIGUOUS_BUFFER, out).also { check(it, "hand over a picture") }
        val buffer = out.value
        try {
            val start = PointerByReference()
            val length = IntByReference()
            call(buffer, LOCK, start, Pointer.NULL, length).also { check(it, "open a picture") }
            try {
                val need = stride.toLong() * codedHeight * 3 / 2
                // The bound is a Long so that stride times height cannot overflow an Int. A buffer
                // shorter than a full NV12 picture gives no picture rather than failing the whole
                // decode.
                if (length.value < need) return null
                return colours(start.value.getByteArray(0, need.toInt()))
            } finally {
                call(buffer, UNLOCK)
            }
        } finally {
            release(buffer)
        }
    }

    /**
     * Converts NV12 to BGRA with BT.709 coefficients - a solid block of luminance, then two bytes
     * of colour shared between each four pixels of it.
     */
    private fun colours(data: ByteArray): DecodedPicture {
        // Only complete pairs have colour on them to spread.
        val wide = minOf(width, codedWidth) and 1.inv()
        val high = minOf(height, codedHeight) and 1.inv()
        val pixels = ByteArray(wide * high * 4)
        val colourStart = stride * codedHeight
        var into = 0
        for (y in 0 until high) {
            val bright = y * stride
            // One colour row serves two rows of luminance, so y = 7 and y = 6 share colour row 3.
            val shared = colourStart + (y / 2) * stride
            for (x in 0 until wide) {
                // BT.709 studio range, scaled by 256: 298 is about 1.164 × 256. For example Y =
                // 235 gives c = 219 × 298 = 65262, and (65262 + 128) shr 8 = 255, which is full
                // white.
                val c = ((data[bright + x].toInt() and 0xFF) - 16) * 298
                // Colour bytes come as interleaved pairs, one per two columns. For x = 5 the pair
                // starts at byte 4, so d comes from byte 4 and e from byte 5.
                val pair = shared + (x and 1.inv())
                val d = (data[pair].toInt() and 0xFF) - 128
                val e = (data[pair + 1].toInt() and 0xFF) - 128

                // Bytes are written blue, green, red, alpha. Blue takes Cb (d) at 541 and red
                // takes Cr (e) at 459. The + 128 rounds before the shift.
                pixels[into] = clamp((c + 541 * d + 128) shr 8)
                pixels[into + 1] = clamp((c - 55 * d - 136 * e + 128) shr 8)
                pixels[into + 2] = clamp((c + 459 * e + 128) shr 8)
                pixels[into + 3] = 0xFF.toByte()
                into += 4
            }
        }
        return DecodedPicture(wide, high, pixels)
    }

    private fun clamp(value: Int): Byte = when {
        value < 0 -> 0
        value > 255 -> 255
        else -> value
    }.toByte()

    /**
     * Lists what the decoder can give us and takes the first NV12 one, because that is the one
     * [colours] knows how to convert.
     */
    private fun chooseOutput() {
        val using = transform ?: return
        var chosen = false
        var index = 0
        while (!chosen && index < 32) {
            val out = PointerByReference()
            val result = call(using, OUTPUT_AVAILABLE_TYPE, 0, index++, out)
            // A failure here, normally the end of the list, stops the search. At most 32 types are
            // looked at.
            if (result < 0) break
            val type = out.value
            try {
                val subtype = Memory(16)
                if (call(type, GET_GUID, pointerOf(SUBTYPE), subtype) >= 0 &&
                    subtype.getByteArray(0, 16).contentEquals(pointerOf(NV12).getByteArray(0, 16))
                ) {
                    call(using, SET_OUTPUT_TYPE, 0, type, 0).also { check(it, "choose its output") }

                    // The size the pictures actually come out at, which may be rounded up from ours.
                    val size = LongByReference()
                    call(type, GET_UINT64, pointerOf(FRAME_SIZE), size)
                        .also { check(it, "say how big a picture is") }
                    codedWidth = (size.value ushr 32).toInt()
                    codedHeight = size.value.toInt()

                    // The distance between rows, if the decoder gives a usable one.
                    val rows = IntByReference()
                    // Strides that are missing, or smaller than the width (negative for bottom-up
                    // pictures), fall back to the width.
                    stride = if (call(type, GET_UINT32, pointerOf(DEFAULT_STRIDE), rows) >= 0 &&
                        rows.value >= codedWidth
                    ) rows.value else codedWidth

                    chosen = true
                }
            } finally {
                release(type)
            }
        }
        // A size outside 16..4096 is refused here, before it can size any buffer.
        if (!(chosen && codedWidth in 16..4096 && codedHeight in 16..4096)) {
            throw H264DecoderProblem("Windows' video decoder offered nothing that can be drawn.")
        }

        // And this is how big a sample has to be to hold one of them.
        val info = Memory(12)
        call(using, OUTPUT_STREAM_INFO, 0, info).also { check(it, "say what room it needs") }
        // A 1920 stride at a coded height of 1088 needs 1920 × 1088 × 3 / 2 = 3,133,440 bytes. The
        // decoder's own cbSize, at offset 4 of MFT_OUTPUT_STREAM_INFO, wins if it is larger.
        outputSize = maxOf(info.getInt(4), stride * codedHeight * 3 / 2)
    }

    /**
     * Turns on the decoder's low-latency mode through its attributes, if it has any.
     */
    private fun lowDelay(on: Pointer) {
        val out = PointerByReference()
        // Place 8 is GET_ATTRIBUTES on the transform and 21 is SET_UINT32 on the attributes. If
        // the transform has no attributes, the decoder keeps its default delay.
        if (call(on, 8, out) >= 0) {
            call(out.value, 21, pointerOf(LOW_LATENCY), 1) // A UINT32; 1 turns it on.
            release(out.value)
        }
    }

    /**
     * Makes an empty sample with a memory buffer of [size] bytes already attached.
     */
    private fun sampleHolding(size: Int): Pair<Pointer, Pointer> {
        val sample = PointerByReference()
        mf("MFCreateSample").invokeInt(arrayOf(sample)).also { check(it, "make room") }
        val buffer = PointerByReference()
        val made = mf("MFCreateMemoryBuffer").invokeInt(arrayOf(size, buffer))
        // If the buffer fails, the sample is released first, then check throws.
        if (made < 0) {
            // The sample is no use without a buffer, so give it back.
            release(sample.value)
            check(made, "make room")
        }
        call(sample.value, ADD_BUFFER, buffer.value).also { check(it, "make room") }
        return sample.value to buffer.value
    }

    private fun fill(buffer: Pointer, bytes: ByteArray) {
        val start = PointerByReference()
        call(buffer, LOCK, start, Pointer.NULL, Pointer.NULL).also { check(it, "take a picture") }
        start.value.write(0, bytes, 0, bytes.size)
        call(buffer, UNLOCK)
        // The buffer is unlocked before its length is set. The length tells the decoder how many
        // of the bytes count.
        call(buffer, SET_CURRENT_LENGTH, bytes.size).also { check(it, "take a picture") }
    }

    /**
     * Makes an empty media type. A media type is a COM object, described by setting its
     * attributes one GUID at a time.
     */
    private fun newType(): Pointer {
        val out = PointerByReference()
        mf("MFCreateMediaType").invokeInt(arrayOf(out)).also { check(it, "describe the video") }
        return out.value
    }

    private fun setGuid(on: Pointer, name: Guid.GUID, value: Guid.GUID) {
        call(on, SET_GUID, pointerOf(name), pointerOf(value)).also { check(it, "describe the video") }
    }

    private fun mf(name: String): Function = NativeLibrary.getInstance("mfplat").getFunction(name)

    /**
     * Calls a method on a COM object, which in C is this:
     *
     *     obj->lpVtbl->Method(obj, a, b, c);
     *
     * `lpVtbl` is a pointer to a table of function pointers, one per method, in the order they were
     * declared in the interface. There is no name involved anywhere, only the method's place.
     */
    private fun call(on: Pointer, place: Int, vararg arguments: Any?): Int {
        val table = on.getPointer(0)
        // Each slot is one pointer wide, so on 64-bit Windows place 24 is at byte 192 of the
        // table.
        val function = Function.getFunction(
            table.getPointer(place.toLong() * Native.POINTER_SIZE),
            Function.ALT_CONVENTION, // stdcall, which on 64-bit Windows is the only convention anyway.
        )
        // The object itself is always the first argument. The result is an HRESULT, where any
        // negative value is failure.
        return function.invokeInt(arrayOf(on, *arguments))
    }

    private fun release(what: Pointer) {
        call(what, RELEASE)
    }

    private fun check(result: Int, doing: String) {
        // Non-negative results, including success codes other than zero, all count as success.
        if (result >= 0) return
        throw H264DecoderProblem("Windows' video decoder wouldn't $doing (0x${Integer.toHexString(result)}).")
    }

    /** Writes a GUID out to its native memory and hands back the pointer to it. */
    private fun pointerOf(guid: Guid.GUID): Pointer {
        // write() copies the GUID's fields into native memory, so the pointer reflects them.
        guid.write()
        return guid.pointer
    }

    override fun close() {
        // jcodec's decoder has a pool of threads that it never stops itself.
        elsewhere?.let { runCatching { (it.javaClass.getDeclaredField("tp").apply { isAccessible = true }.get(it) as ExecutorService?)?.shutdown() } }
        elsewhere = null
        transform?.let(::release)
        // Cleared so a second close does nothing, and later decode calls return no pictures.
        transform = null
        if (started) {
            started = false
            mf("MFShutdown").invokeInt(emptyArray())
            Ole32.INSTANCE.CoUninitialize()
        }
    }

    private companion object {
        /** Whether this machine has Media Foundation to decode with. */
        val mediaFoundation by lazy { runCatching { NativeLibrary.getInstance("mfplat") }.isSuccess }

        /**
         * Places of the methods used in their COM interfaces' method tables, counted from 0.
         */
        const val CONTIGUOUS_BUFFER = 41
        const val ADD_BUFFER = 42
        const val RELEASE = 2
        const val LOCK = 3
        const val UNLOCK = 4
        const val SET_CURRENT_LENGTH = 6
        const val OUTPUT_STREAM_INFO = 7
        const val GET_ATTRIBUTES = 8
        /**
         * Places repeat across interfaces. GET_UINT32 through SET_GUID are IMFAttributes places,
         * which media types, attributes and samples all share.
         */
        const val GET_UINT32 = 7
        const val GET_UINT64 = 8
        const val GET_GUID = 10
        const val OUTPUT_AVAILABLE_TYPE = 14
        const val SET_INPUT_TYPE = 15
        const val SET_OUTPUT_TYPE = 16
        const val SET_UINT32 = 21
        const val SET_UINT64 = 22
        const val SET_GUID = 24
        const val PROCESS_MESSAGE = 23
        const val PROCESS_INPUT = 24
        const val PROCESS_OUTPUT = 25
        /**
         * IMFSample's own methods come after the IMFAttributes ones, so its places start above
         * those.
         */
        const val SET_SAMPLE_TIME = 36

        /** MFT_MESSAGE_NOTIFY_BEGIN_STREAMING and _START_OF_STREAM. */
        const val BEGIN_STREAMING = 0x10000000
        const val START_OF_STREAM = 0x10000003

        val NEED_MORE_INPUT = 0xC00D6D72.toInt() // MF_E_TRANSFORM_NEED_MORE_INPUT

        val STREAM_CHANGE = 0xC00D6D61.toInt() // MF_E_TRANSFORM_STREAM_CHANGE
        val NOT_ACCEPTING = 0xC00D36B5.toInt() // MF_E_NOTACCEPTING

        /**
         * Builds a GUID from its text form, given without braces.
         */
        fun guid(text: String) = Guid.GUID("{$text}")

        val CLSID_DECODER = guid("62CE7E72-4C71-4D20-B15D-452831A87D9D")
        val IID_TRANSFORM = guid("BF94C121-5B05-4E6F-8000-BA598961414D")
        val MAJOR_TYPE = guid("48EBA18E-F8C9-4687-BF11-0A74C9F96A8F")
        val SUBTYPE = guid("F7E34C9A-42E8-4714-B74B-CB29D72C35E5")
        val VIDEO = guid("73646976-0000-0010-8000-00AA00389B71")
        val H264 = guid("34363248-0000-0010-8000-00AA00389B71")
        val NV12 = guid("3231564E-0000-0010-8000-00AA00389B71")
        val FRAME_SIZE = guid("1652C33D-D6B2-4012-B834-72030849A37D")
        val DEFAULT_STRIDE = guid("644B4E48-1E02-4516-B0EB-C01CA9D49AC6")
        val LOW_LATENCY = guid("9C27891A-ED7A-40E1-88E8-B22727A024EE")
    }
}
