package controly

/** What the cast receiver needs from the app. */
interface CastHost {
    /** Show [request]. */
    fun show(request: CastRequest)

    /** Current playback volume, 0..100. */
    fun volume(): Int

    /** Set playback volume, 0..100. */
    fun setVolume(percent: Int)
}
