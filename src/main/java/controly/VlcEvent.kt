package controly

import com.sun.jna.Native

/**
 * Each type is the native event code; a wrong number leaves those events unrecognised.
 */
enum class VlcEvent(val type: Int) {
    Buffering(259),
    Playing(260),
    Paused(261),
    Stopped(262),
    Finished(265),
    Failed(266),
    Time(267),
    Length(273);

    companion object {
        /**
         * Null for unlisted types, so other events can be ignored.
         */
        fun of(type: Int) = entries.find { it.type == type }

        /** Byte offset of an event's details: two pointer sizes. */
        val DETAILS = 2L * Native.POINTER_SIZE
    }
}
