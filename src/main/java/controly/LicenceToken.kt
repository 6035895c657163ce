package controly

/**
 * A decoded licence, as much of it as this app cares about.
 */
data class LicenceToken(
    val kind: String,
    val device: String,
    val start: Long,
    val end: Long,
)
