package controly

/** One programme from the TV guide. */
data class IptvProgramme(
    val title: String,
    val start: Long,
    val end: Long,
    val description: String,
)
