package controly

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlin.concurrent.thread

/**
 * Plays one phone's sound on this PC.
 */
internal class MirrorSound(
    /** The level, a percentage of full - asked once per piece. */
    private val volume: () -> Int,
) {

    /** A piece of sound, with the shape it was sent in. */
    private class Chunk(val rate: Int, val channels: Int, val bytes: ByteArray)

    /** Pieces waiting to be played. */
    private val waiting = ArrayBlockingQueue<Chunk>(24)

    /** Which shape was last heard of. */
    @Volatile private var rate = 0
    @Volatile private var channels = 0

    @Volatile private var running = true
    private var worker: Thread? = null

    fun shape(samplesPerSecond: Int, count: Int) {
        rate = samplesPerSecond
        channels = count
    }

    /** Queues one piece, starting the player with the first. */
    @Synchronized
    fun offer(bytes: ByteArray) {
        // Pieces that come before the sound settings, or after close, are dropped.
        if (!running || rate == 0 || bytes.isEmpty()) return
        if (worker == null) {
            // Started under this method's lock, so only one player is ever made.
            worker = thread(isDaemon = true, name = "mirror-sound") { play() }
        }
        val chunk = Chunk(rate, channels, bytes)
        // When the queue is full, the old pieces are dropped for the new one.
        if (!waiting.offer(chunk)) {
            // Only this method adds to the queue, and it holds its lock, so the second offer finds
            // room.
            waiting.clear()
            waiting.offer(chunk)
        }
    }

    /** Stops the player; it closes the line on its way out. */
    fun close() {
        // The player notices within about 100 ms, its poll timeout.
        running = false
    }

    private fun play() {
        // Null at the start, and after the line has been dropped: made again when the next
        // piece comes along, in the shape that piece has.
        var line: SourceDataLine? = null
        var shape = 0 to 0
        while (running) {
            try {
                val piece = waiting.poll(100, TimeUnit.MILLISECONDS) ?: continue
                if (line == null || shape != piece.rate to piece.channels) {
                    line?.close()
                    line = null
                    // 16-bit signed little-endian, the layout louder() expects.
                    val format = AudioFormat(
                        piece.rate.toFloat(), 16, piece.channels, true, false)
                    line = AudioSystem.getSourceDataLine(format).apply {
                        // Room for a fifth of a second. 48,000 Hz stereo is 192,000 bytes a
                        // second, so the line gets 38,400.
                        open(format, piece.rate * piece.channels * 2 / 5)
                        start()
                    }
                    shape = piece.rate to piece.channels
                }
                // Rounded down to whole frames.
                val whole = piece.bytes.size - piece.bytes.size % (2 * piece.channels)
                // A stereo frame is 4 bytes, so a 1,001-byte piece plays 1,000. The volume is
                // asked once per piece.
                line?.write(louder(piece.bytes, whole, volume()), 0, whole)
            } catch (e: InterruptedException) {
                // An interrupt ends playing, and the line is closed below.
                break
            } catch (e: Exception) {
                // The line is dropped and made again from the next piece, after a short pause.
                runCatching { line?.close() }
                line = null
                runCatching { Thread.sleep(500) }
            }
        }
        runCatching { line?.close() }
    }
}
