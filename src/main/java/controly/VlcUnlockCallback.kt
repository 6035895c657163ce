package controly

import com.sun.jna.Callback
import com.sun.jna.Pointer

/** void (*unlock)(void *opaque, void *picture, void *const *planes) */
fun interface VlcUnlockCallback : Callback {
    /**
     * Planes carries the same plane addresses the lock callback supplied.
     */
    fun invoke(opaque: Pointer?, picture: Pointer?, planes: Pointer?)
}
