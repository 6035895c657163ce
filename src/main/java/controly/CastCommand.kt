package controly

/** Playback commands passed to [CastState.control]. */
sealed interface CastCommand {
    /**
     * These are singletons, so they can be matched with == or is.
     */
    data object Pause : CastCommand
    data object Resume : CastCommand
    data object Stop : CastCommand
    class Seek(val ms: Long) : CastCommand
}
