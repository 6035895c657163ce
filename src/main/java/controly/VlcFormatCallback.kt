package controly

import com.sun.jna.Callback
import com.sun.jna.Pointer

/** unsigned (*setup)(void **opaque, char *chroma, unsigned *width, unsigned *height, unsigned *pitches, unsigned *lines) */
fun interface VlcFormatCallback : Callback {
    /**
     * The C result is unsigned; pitches and lines are filled per plane.
     */
    fun invoke(opaque: Pointer?, chroma: Pointer, width: Pointer, height: Pointer, pitches: Pointer, lines: Pointer): Int
}
