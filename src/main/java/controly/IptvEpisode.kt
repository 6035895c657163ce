package controly

/** A single episode of a series. */
data class IptvEpisode(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val extension: String,
)
