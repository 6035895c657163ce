package controly

import com.sun.jna.Callback
import com.sun.jna.Pointer

/** void (*display)(void *opaque, void *picture): a picture ready to be shown. */
fun interface VlcDisplayCallback : Callback {
    /**
     * The picture is the value the lock callback returned for this frame.
     */
    fun invoke(opaque: Pointer?, picture: Pointer?)
}
