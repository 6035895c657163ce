package controly

import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ServerSocketFactory
import kotlin.concurrent.thread

/**
 * The door where a phone knocks to be mirrored.
 *
 * Only LAN addresses get in. The handshake: a hello, the phone's key, then an answer that is empty for yes or carries
 * the reason for no, so a phone that is turned away learns why.
 *
 * Whether a phone may mirror is decided by [host], never here.
 */
class MirrorDoor(private val host: MirrorHost, private val soundOn: Boolean = true) {

    private companion object {
        /** Told to a phone whose key matches no pairing. */
        const val NOT_PAIRED = "This phone isn't paired any more. Pair it again in Controly Remote."

        /** Most connections that may be open at once before any of them is let in. */
        const val MOST_STRANGERS = 4
    }

    /** The phone in the seat, or null. */
    @Volatile var current: MirrorSession? = null
        private set

    /** Connections open but not yet let in. */
    private val strangers = AtomicInteger()
    private var server: ServerSocket? = null

    /**
     * Opens the door on the first port of the ten from [first] that isn't in [taken], or on any free port when [first]
     * is 0. Returns the port it opened on, or 0 when none would open.
     */
    fun start(factory: ServerSocketFactory, first: Int, taken: Set<Int>): Int {
        // Up to ten ports from first, skipping taken ones and any past 65535; a first of 50000
        // tries 50000 through 50009. A first of 0 tries only port 0, so the system picks.
        val candidates = if (first != 0) (first until first + 10).filter { it !in taken && it <= 65535 } else listOf(0)
        for (port in candidates) {
            val door = runCatching { factory.createServerSocket(port) }.getOrNull() ?: continue
            server = door
            thread(isDaemon = true, name = "mirror-door") {
                while (!door.isClosed) {
                    // Closing the server makes accept throw, which ends this loop.
                    val knock = try { door.accept() } catch (e: Exception) { break }
                    // Too many connections waiting at the door; turn this one away.
                    if (strangers.incrementAndGet() > MOST_STRANGERS) {
                        // This connection never reaches serve, so its count is given back here.
                        strangers.decrementAndGet(); runCatching { knock.close() }; continue }
                    thread(isDaemon = true, name = "mirror-phone") { serve(knock) }
                }
            }
            return door.localPort
        }
        return 0
    }

    /** Closes the door and lets the phone in the seat go. */
    fun stop() { runCatching { server?.close() }; server = null; end("The PC's connection settings changed.") }

    /** Let the phone in the seat go, leaving the seat empty. */
    fun end(why: String) { val old = synchronized(this) { current.also { current = null } } ?: return; old.close(why); host.ended(old) }

    private fun serve(socket: Socket) {
        // Until the phone is let in it counts as a stranger. Whatever happens, the finally below gives back the count
        // and closes the socket or the session.
        var counted = true; var session: MirrorSession? = null; var why = ""
        try {
            // A LAN address, or go away.
            val from = socket.inetAddress
            // A return here still runs the finally, so the count is given back and the socket
            // closed.
            if (from == null || (!from.isLoopbackAddress && !from.isSiteLocalAddress && !from.isLinkLocalAddress)) {
                return }
            // A silent connection times out after six seconds instead of holding a stranger's
            // place.
            socket.soTimeout = 6000
            // Small packets go out at once.
            socket.tcpNoDelay = true
            val input = DataInputStream(socket.inputStream)
            fun read(count: Int) = ByteArray(count).also { input.readFully(it) }
            // Seven bytes of hello, which also say how long the key is.
            val hello = Mirror.helloStart(read(7))
            if (hello == null) {
                return }
            // The host decides; the phone hears the answer either way.
            val phone = host.find(read(hello.length).decodeToString())
            val problem = if (phone == null) NOT_PAIRED else host.refusal(phone)
            socket.getOutputStream().apply { write(Mirror.answer(problem)); flush() }
            if (problem.isNotEmpty() || phone == null) {
                return }

            // In. One phone at a time: whoever was mirroring is let go.
            strangers.decrementAndGet(); counted = false
            // The old session's thread then finds it no longer holds the seat, so ended is not
            // reported for it twice.
            val mine = MirrorSession(phone.name, socket, host::volume, soundOn); session = mine
            val old = synchronized(this) { current.also { current = mine } }
            old?.let { it.close("Another phone started mirroring."); host.ended(it) }
            host.began(mine)
            // A longer timeout while mirroring.
            socket.soTimeout = 12000
            // Every two seconds, check that the phone may still mirror.
            var later = System.currentTimeMillis()
            while (!mine.closed) {
                // Each letter is a 14-byte header that gives the body's length; a header that
                // doesn't read ends the session.
                val letter = Mirror.readHeader(read(14)) ?: break
                val body = read(letter.length)
                // Type 7 is the phone saying goodbye.
                if (letter.type == 7) break
                mine.take(letter.type, letter.flags, body)
                // A broken stream ends the session with its reason.
                if (mine.picture.problem.isNotEmpty()) { why = mine.picture.problem; break }
                val now = System.currentTimeMillis()
                // This check runs only as letters arrive, at most once every two seconds; its
                // reason stays in why so the phone is told.
                if (now - later > 2000) { later = now; why = if (!host.stillPaired(phone.id)) NOT_PAIRED else host.refusal(phone)
                    if (why.isNotEmpty()) break }
            }
        } catch (e: Exception) { /* a dropped link or a read timeout ends the session */ } finally {
            if (counted) strangers.decrementAndGet()
            if (session == null) runCatching { socket.close() } else {
                // Only a session still in the seat clears it and reports ended, so the host hears
                // ended once per session.
                val reigning = synchronized(this) { (current == session).also { if (it) current = null } }
                session.close(why); if (reigning) host.ended(session)
            }
        }
    }
}
