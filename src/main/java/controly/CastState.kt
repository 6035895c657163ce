/*
 * Holds shared playback state in volatile fields that receiver threads read and write.
 */
package controly

/** Live playback state, shared across threads. */
object CastState {
    @Volatile var transport: String = "NO_MEDIA_PRESENT"
    @Volatile var positionMs: Long = 0
    @Volatile var durationMs: Long = 0
    @Volatile var url: String = ""
    @Volatile var title: String = ""
    @Volatile var control: ((CastCommand) -> Unit)? = null

    /**
     * Unpairs the player and clears playback; url and title keep their values.
     */
    fun reset() {
        transport = "NO_MEDIA_PRESENT"
        positionMs = 0
        durationMs = 0
        control = null
    }
}
