/*
 * Lets a Kotlin function be handed to native code as a cleanup function pointer.
 */
package controly

import com.sun.jna.Callback
import com.sun.jna.Pointer

/** void (*cleanup)(void *opaque) */
fun interface VlcCleanupCallback : Callback {
    fun invoke(opaque: Pointer?)
}
