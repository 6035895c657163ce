package controly

/** Guide listings by channel key, with how many channels were asked for. */
class FreeGuide(
    val byKey: Map<String, List<IptvProgramme>>,
    val asked: Int,
    val problem: String? = null
) {
    /**
     * Counts every key in byKey, so a channel whose list is empty still counts as matched in the
     * summary.
     */
    val matched: Int get() = byKey.size

    /** What is on this channel at a moment. */
    fun now(key: String, atSeconds: Long): IptvProgramme? =
        byKey[key]?.firstOrNull { atSeconds in it.start until it.end }

    /** The first programme that starts after this moment. */
    fun next(key: String, atSeconds: Long): IptvProgramme? =
        byKey[key]?.firstOrNull { it.start > atSeconds }

    /** One plain line for the screen: what happened, without the technical words. */
    val summary: String
        get() = problem ?: if (matched == 0) "The guide has nothing for these channels."
        else "Guide listings found for $matched of $asked channels."
}
