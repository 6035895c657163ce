package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import javax.net.ServerSocketFactory

/**
 * The phone's mirror host: opens and closes a [MirrorDoor] and keeps a Compose-readable copy of its
 * current session.
 */
class PhoneMirror {
    /** The door's current session, as Compose state. */
    var session: MirrorSession? by mutableStateOf(null)
        /**
         * Only close() and look() change it.
         */
        private set

    private var door: MirrorDoor? = null

    /**
     * Volatile so other threads see the latest port.
     */
    @Volatile
    var port = 0
        private set

    /** Opens a door: closes any current one, then starts a new one and remembers its port. */
    fun open(model: AppModel, factory: ServerSocketFactory, first: Int, taken: Set<Int>) {
        // The old door is stopped and its state cleared before the new one starts.
        close()
        val d = MirrorDoor(AppMirrorHost(model, this))
        // If start throws, door stays null and port stays 0 from close().
        port = d.start(factory, first, taken)
        door = d
    }

    fun close() {
        door?.stop()
        door = null
        port = 0
        session = null
    }

    /**
     * Reads the door directly, so this can be true before look() has copied the session.
     */
    val active: Boolean get() = door?.current != null

    /** Ends the door's current session with the given reason. */
    fun stop(why: String = "Mirroring was stopped on the PC.") {
        door?.end(why)
    }

    /** Copies the door's current session into [session]. */
    internal fun look() {
        session = door?.current
    }
}
