package controly

import com.sun.jna.Callback
import com.sun.jna.Pointer

/** void *(*lock)(void *opaque, void **planes): returns the picture being locked */
fun interface VlcLockCallback : Callback {
    /**
     * The planes pointer receives one address for each plane to write into.
     */
    fun invoke(opaque: Pointer?, planes: Pointer): Pointer?
}
