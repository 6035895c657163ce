package controly

import com.sun.jna.Callback
import com.sun.jna.Pointer

/** void (*callback)(const libvlc_event_t* event, void* user_data) */
fun interface VlcEventCallback : Callback {
    /**
     * The event pointer is read at fixed offsets, starting with its type code.
     */
    fun invoke(event: Pointer, data: Pointer?)
}
