package controly

/** Timings for the news desk, in milliseconds. */
object NewsTimes {
    const val FRESH = 15 * 60 * 1000L
    const val AGAIN = 2 * 60 * 1000L
    /**
     * Failures one to five wait 2, 4, 8, 16 and 32 minutes. The shift stops at 5, which gives 64
     * minutes, so from the sixth failure on this 60-minute cap applies.
     */
    const val SLOWEST = 60 * 60 * 1000L
    const val GAP = 5_000L
    const val STALE = 6 * 60 * 60 * 1000L

    /** One week. */
    const val OLD_STORY = 7L * 24 * 60 * 60 * 1000

    /** How long to sit out before the next pull after failures in a row. The
     *  first failure waits [AGAIN] and each next one twice as long, up to the
     *  [SLOWEST] wait; with no failures it is [FRESH]. */
    fun wait(failures: Int): Long =
        if (failures <= 0) FRESH else minOf(SLOWEST, AGAIN shl minOf(failures - 1, 5))

}
