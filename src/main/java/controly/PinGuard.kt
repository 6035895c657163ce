package controly

/**
 * Counts wrong PIN attempts and slams the door: after five misses in a row, no guesses for
 * thirty seconds.
 */
class PinGuard {
    private var failed = 0
    private var lockedUntil = 0L

    /** Returns null when the PIN is correct, otherwise the message to show. */
    fun verify(correct: () -> Boolean, now: Long = System.currentTimeMillis()): String? {
        // correct() is not called while locked; the wait rounds up, so 500 ms left shows "Wait
        // 1s."
        if (now < lockedUntil) return "Too many tries. Wait ${(lockedUntil - now) / 1000 + 1}s."
        if (correct()) {
            failed = 0
            return null
        }
        failed++
        if (failed >= 5) {
            // After a lock, another five misses are needed to lock again.
            failed = 0
            lockedUntil = now + 30_000
            return "Too many tries. Locked for 30s."
        }
        return "Wrong PIN."
    }

    /** The lockout message while locked, otherwise null. Counts nothing. */
    fun locked(now: Long = System.currentTimeMillis()): String? =
        if (now < lockedUntil) "Too many tries. Wait ${(lockedUntil - now) / 1000 + 1}s." else null
}
