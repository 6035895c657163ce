package controly

/**
 * Result entry for any IptvKind; added defaults to 0 when omitted.
 */
data class IptvHit(
    val kind: IptvKind,
    val id: String,
    val name: String,
    val image: String,
    val extension: String,
    val categoryId: String,
    val number: Int,
    val added: Long = 0,
    /** The category's name, where the search knows it, shown as where the hit sits. */
    val group: String = "",
    /** The season, for a hit inside a series. */
    val season: String = "",
)
