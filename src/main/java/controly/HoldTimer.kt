package controly

/**
 * Tracks how long a button has been held. [update] runs on every poll, both while the button is
 * held and while it is up. It reports true exactly once per hold, when the hold reaches [needed]
 * milliseconds, and then stays quiet until the button is released and pressed again.
 */
class HoldTimer(private val needed: Long = 2000) {
    private var since = -1L
    private var done = false

    fun update(held: Boolean, time: Long): Boolean {
        if (!held) {
            since = -1L
            done = false
            return false
        }
        // The first held poll marks the start. With needed 2000, a press seen at 1000 fires at the
        // first poll with time ≥ 3000.
        if (since < 0) since = time
        if (!done && time - since >= needed) {
            done = true
            return true
        }
        return false
    }
}
