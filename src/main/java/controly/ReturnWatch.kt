package controly

/**
 * Watches the windows of other programs and decides when the child has left
 * the tool it went to use.
 *
 * Windows that were already there at the start are ignored. Once something
 * new has appeared and settled, only that window (and whatever else its
 * program opens later) is counted, and the tool is closed when all of them
 * have been gone for a moment.
 */
class ReturnWatch(
    before: List<SeenWindow>,
    private val own: Long,
    private val startedAt: Long
) {

    /**
     * Ids present at the start. Only new ids can be caught as fresh windows.
     */
    private val old = before.map { it.id }.toSet()
    private var lastNew = emptySet<Long>()

    /** The windows being followed. Empty until one has been caught. */
    private val followed = HashSet<Long>()

    /** Programs that opened a followed window — we watch every one of them. */
    private val programs = HashSet<Long>()

    private var goneSince: Long? = null

    fun look(now: Long, windows: List<SeenWindow>, front: Long?): Outcome {
        // This program's own windows never count as the tool.
        val tools = windows.filter { it.program != own }
        val appeared = tools.filter { it.id !in old }

        if (followed.isEmpty()) {
            // A window must show up in two looks before it is trusted. One
            // sighting may be a menu or a tooltip that has not settled.
            val settled = appeared.filter { it.id in lastNew }
            // Replaced on every look, so a window settles only when it appears in two looks in a
            // row.
            lastNew = appeared.map { it.id }.toSet()

            if (settled.isNotEmpty()) {
                // Follow every window that settled.
                for (window in settled) {
                    followed.add(window.id)
                    programs.add(window.program)
                }
            } else if (appeared.isEmpty() && now - startedAt >= REUSE_AFTER) {
                // Nothing new was opened. Fall back to the window that is in
                // front right now, even if it opened before we started
                // looking.
                tools.firstOrNull { it.id == front }?.let {
                    followed.add(it.id)
                    programs.add(it.program)
                }
            }
            // Gives up only while nothing is followed. Started at 0, a look at 45_000 or later
            // with nothing caught returns GivenUp.
            return if (followed.isEmpty() && now - startedAt >= GIVE_UP_AFTER) Outcome.GivenUp else Outcome.Watching
        }

        // Dialogs, tooltips and anything else the same program brings up
        // along the way count too.
        followed.addAll(appeared.filter { it.program in programs }.map { it.id })

        val stillHere = tools.any { it.id in followed }
        if (stillHere) {
            goneSince = null
            return Outcome.Watching
        }
        // Set on the first look where every followed window is missing. Gone first at 10_000, it
        // is Closed at a look at 12_000 or later.
        val since = goneSince ?: now.also { goneSince = it }

        // A moment of quiet, not one look. Apps close the door and come back
        // between polls all the time.
        return if (now - since >= GONE_FOR) Outcome.Closed else Outcome.Watching
    }

    enum class Outcome { Watching, Closed, GivenUp }

    companion object {
        /** How long to wait for a new window before falling back to the one
         *  in front. */
        const val REUSE_AFTER = 6_000L

        const val GIVE_UP_AFTER = 45_000L
        const val GONE_FOR = 2_000L
    }
}
