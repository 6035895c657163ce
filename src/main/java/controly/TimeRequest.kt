package controly

/**
 * A request for more minutes from a profile.
 *
 * [minutes] is how many are asked for and [at] is when they were asked.
 */
class TimeRequest(
    val id: String,
    val profileId: String,
    val name: String,
    val minutes: Int,
    val at: Long,
)
