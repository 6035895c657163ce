package controly

/** A step-based take on the news feed. Give it the current time on every tick;
 *  there is no thread and no sleeping on the caller's time.
 *
 *  [fetch] gets one link and hands back that page's bytes, so a test can feed
 *  it a scripted stand-in instead of the real network.
 *
 *  Calling [step] with the feed as null means the user has not added one: that
 *  is in Settings, not a failure to retry, so it is only noted in [trouble] and
 *  the caller shows it. [fetch] may throw or hand back bad data; either counts
 *  as a failed pull.
 */
class NewsDesk(private val fetch: (String) -> ByteArray) {
    /** The latest headlines read, empty until a pull succeeds or once they go stale. */
    var headlines: List<Headline> = emptyList()
        private set

    /** Why there is nothing to show, for the caller to write up; blank when the
     *  last pull worked or has not been asked for yet. */
    var trouble: String = ""
        private set

    /** The feed link behind the copy on screen, so a step handed a different
     *  one knows it must start over instead of trusting what it shows. */
    private var feed: String = ""

    /** Pulls in a row that failed, reset on success or when the feed changes.
     *  Greater than zero means the time up to [nextAt] is a back-off wait. */
    private var failures = 0

    private var nextAt = 0L
    /**
     * Starting at minus the gap lets the very first step pull at once, even at time zero: 0 minus
     * -5000 is 5000, which is not under the gap.
     */
    private var askedAt = -NewsTimes.GAP
    private var arrivedAt = 0L

    /** One look. The caller reads [headlines] and [trouble] after it comes back. */
    @Synchronized
    fun step(source: NewsSource?, now: Long) {
        val current = source?.feed ?: ""
        // A null source counts as the empty link, so removing the feed also clears the headlines
        // and the failure count.
        if (current != feed) {
            feed = source?.feed ?: ""
            headlines = emptyList<Headline>()
            trouble = ""
            failures = 0
            nextAt = 0L
        }

        if (source == null) {
            trouble = "Add your news feed link in Settings."
            return
        }

        // A feed that has gone dead must not keep its old reports forever.
        if (headlines.isNotEmpty() && now - arrivedAt > NewsTimes.STALE) {
            headlines = emptyList()
        }

        // Wait until the next pull is due, and keep a minimum gap between pulls.
        if (now < nextAt || now - askedAt < NewsTimes.GAP) return

        // Set before the fetch, so a throw also holds off the next try for the gap.
        askedAt = now
        try {
            val found = News.read(fetch(source.feed), now)
            if (found.isEmpty()) {
                // An empty read counts as a failure but keeps the old headlines until they go
                // stale.
                failed(now, "${source.outlet} has no recent headlines just now.")
            } else {
                headlines = found
                arrivedAt = now
                trouble = ""
                failures = 0
                nextAt = now + NewsTimes.FRESH
            }
        } catch (e: Exception) {
            failed(now, "Couldn't get headlines from ${source.outlet}. Trying again shortly.")
        }
    }

    private fun failed(now: Long, why: String) {
        failures++
        trouble = why
        // For example, the third failure in a row waits 8 minutes.
        nextAt = now + NewsTimes.wait(failures)
    }
}
