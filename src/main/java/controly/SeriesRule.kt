package controly

/**
 * One recurring programme on a channel. [skipped] holds episodes left out of the rule.
 * Titles are compared through [Series.plain], so small differences in writing do not
 * split one series in two.
 */
data class SeriesRule(
    val id: String,
    val channelId: String,
    val channelName: String,
    val title: String,
    val skipped: List<Long> = emptyList(),
) {
    /** Whether [programme] on [channel] belongs to this series. */
    fun matches(channel: String, programme: String): Boolean =
        channel == channelId && Series.plain(programme) == Series.plain(title)
}
