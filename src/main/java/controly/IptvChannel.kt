package controly

/**
 * Empty strings mark absent fields; isFree checks only that url is non-empty.
 */
data class IptvChannel(
    val id: String,
    val number: Int,
    val name: String,
    val logo: String = "",
    val url: String = "",
    val agent: String = "",
    val referrer: String = "",
) {
    /** True when the channel carries its own stream URL. */
    val isFree: Boolean get() = url.isNotEmpty()
}
