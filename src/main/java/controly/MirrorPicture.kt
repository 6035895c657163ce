package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.concurrent.thread
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref

/**
 * The mirrored screen. Decodes the phone's video on its own thread, keeps the last
 * picture that came out, and says which way is up.
 */
class MirrorPicture {
    /** Pictures decoded so far - watched only to learn there's a new one. */
    var count by mutableStateOf(0)
        private set

    /** Which way is up, in quarter turns. */
    var turns by mutableStateOf(0)
        private set

    /**
     * Why this PC couldn't show a picture, said plain. Empty unless that's so.
     */
    @Volatile
    var problem: String = ""
        private set

    /** The last picture that came out, or null. */
    @Volatile
    var latest: DecodedPicture? = null
        private set

    /**
     * Told of each picture that comes out - and **on the worker thread**.
     */
    @Volatile
    var seen: ((DecodedPicture) -> Unit)? = null

    @Volatile
    private var running = true

    private val lock = Object()
    private val waiting = ArrayDeque<Item>()
    private var waitingBytes = 0

    /** The next picture must be a keyframe - before then, nothing. */
    private var needKey = true

    /**
     * Declared after the lock, queue and flags, so they are set before play() can read them. The
     * thread starts with the object.
     */
    private val worker = thread(isDaemon = true, name = "mirror-picture") { play() }

    /** Sets which way is up, in quarter turns. */
    internal fun turn(quarters: Int) {
        turns = quarters
    }

    /** One video piece, from the thread that receives them. */
    internal fun offer(type: Int, flags: Int, bytes: ByteArray) {
        synchronized(lock) {
            // Type 2 is a picture; anything else (the settings) is queued as it is.
            if (type == 2) {
                // Bit 0 of the flags marks a keyframe.
                val key = (flags and 1) != 0

                // Too much waiting: the pictures are thrown away and the next keyframe
                // is waited for.
                if (waiting.size > MOST_WAITING || waitingBytes > MOST_BYTES)
                    dropPictures()
                if (needKey && !key) return
                needKey = false
                waiting.addLast(Item(type, key, bytes))
            } else waiting.addLast(Item(type, false, bytes))
            // Settings count toward the byte total as well.
            waitingBytes += bytes.size
            lock.notifyAll()
        }
    }

    /**
     * Throws away every waiting picture, keeping the settings, and waits for the next
     * keyframe.
     */
    private fun dropPictures() {
        waiting.removeAll { it.type == 2 }
        // Summed again rather than subtracted, so the settings that are kept stay counted.
        waitingBytes = waiting.sumOf { it.bytes.size }
        needKey = true
    }

    private fun next(): Item? = synchronized(lock) {
        // With nothing queued, this returns null within about 50 ms, so play() checks running
        // again.
        if (waiting.isEmpty()) runCatching { lock.wait(50) }
        waiting.removeFirstOrNull()?.also { waitingBytes -= it.bytes.size }
    }

    internal fun close() {
        running = false
        // Wakes a waiting next() so the worker sees at once that running is false.
        synchronized(lock) { lock.notifyAll() }
    }

    /** One queued piece. */
    private class Item(val type: Int, val key: Boolean, val bytes: ByteArray)

    private fun play() {
        val decoder = Ref.ObjectRef<H264Decoder>()
        var config: Mirror.VideoConfig? = null
        var settings = ByteArray(0)
        var failures = 0

        while (running) {
            val item = next() ?: continue
            // Type 1 carries the video settings.
            if (item.type == 1) {
                config = Mirror.readVideoConfig(item.bytes)
                // Put in front of every keyframe. Empty when the settings can't be read, and then
                // every picture is skipped at the check below.
                settings = config?.let { it.sps + it.pps } ?: ByteArray(0)
                // New settings mean a new decoder.
                letGo(decoder)
                continue
            }
            val set = config ?: continue

            try {
                val made = decoder.element ?: run {
                    // A new decoder is made only from a keyframe, so pictures before one are
                    // skipped.
                    if (!item.key) return@run null
                    H264Decoder(set.width, set.height).also { decoder.element = it }
                } ?: continue
                val pictures = made.decode(
                    if (item.key) settings + item.bytes else item.bytes)
                // Only the last picture of each call is kept and reported.
                val last = pictures.lastOrNull()
                if (last != null) {
                    failures = 0
                    // Set before count changes, so whoever watches count finds this picture in
                    // latest.
                    latest = last
                    seen?.invoke(last)
                    count++
                }
            } catch (e: Throwable) {
                // One bad piece costs the decoder and everything waiting on it.
                letGo(decoder)
                // Taken under the lock because offer() changes the queue from another thread. It
                // also makes the next decoder wait for a keyframe.
                synchronized(lock) { dropPictures() }
                // Five failures with no picture between them set the problem. The pauses run 100,
                // 200, 300 ms and so on, reaching the one-second cap at the tenth failure.
                if (++failures >= 5)
                    problem = (e as? H264DecoderProblem)?.message
                        ?: "This PC couldn't decode the phone's video."
                // Waits a little longer after each failure, up to a second.
                runCatching { Thread.sleep(minOf(1_000L, 100L * failures)) }
            }
        }
        letGo(decoder)
    }

    private fun letGo(decoder: Ref.ObjectRef<H264Decoder>) {
        // A failing close is ignored, and the slot is cleared either way.
        runCatching { decoder.element?.close() }
        decoder.element = null
    }

    private companion object {
        /** Most pieces allowed to wait before the pictures are thrown away. */
        const val MOST_WAITING = 90

        /** Most bytes allowed to wait before the pictures are thrown away. */
        const val MOST_BYTES = 12_000_000
    }
}
