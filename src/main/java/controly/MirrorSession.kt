package controly

import java.net.Socket
import kotlin.concurrent.thread

/**
 * One phone's pictures and sound, and the socket they came in on.
 */
class MirrorSession(
    /** Whose phone this is. */
    val phone: String,
    private val socket: Socket,
    /** The sound level, a percentage of full. */
    volume: () -> Int,
    /** Off: the picture plays, and the sound isn't even set up. */
    soundOn: Boolean = true,
) {
    /**
     * Its decoding thread starts with the session.
     */
    val picture = MirrorPicture()

    /** Null when the sound is off. */
    private val sound = if (soundOn) MirrorSound(volume) else null

    @Volatile
    var closed = false
        private set

    /** One piece, off the receiving thread and on to its home. */
    internal fun take(type: Int, flags: Int, bytes: ByteArray) {
        when (type) {
            // 1: video settings, 2: a picture - both queued for the picture's thread.
            1, 2 ->
                picture.offer(type, flags, bytes)
            // 3: sound settings.
            3 ->
                Mirror.readAudioConfig(bytes)?.let { (rate, chans) -> sound?.shape(rate, chans) }
            // 4: a piece of sound.
            4 -> sound?.offer(bytes)
            // 5: which way is up.
            5 -> if (bytes.isNotEmpty())
                // Only the low two bits count, so turns is always 0 to 3.
                picture.turn(bytes[0].toInt() and 0b11)
        }
    }

    /**
     * Stops the picture and the sound, then, off the caller's thread, tells the phone
     * why (if there's a reason) and closes the socket.
     */
    @Synchronized
    fun close(why: String) {
        // Later calls do nothing, so only the first reason is ever sent.
        if (closed) return
        closed = true
        picture.close()
        sound?.close()
        // The write may block, so it runs off the caller's thread. The socket is closed even if
        // the write fails.
        thread(isDaemon = true) {
            runCatching {
                if (why.isNotEmpty()) socket.getOutputStream().run {
                    write(Mirror.answer(why))
                    flush()
                }
            }
            runCatching { socket.close() }
        }
    }
}
