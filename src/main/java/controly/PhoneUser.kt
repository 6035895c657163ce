package controly

/**
 * As a data class, two entries are equal only when every field, current included, matches.
 */
data class PhoneUser(
    val id: String,
    val name: String,
    val icon: String,
    val pin: Boolean,
    /** Whether this is the current user. */
    val current: Boolean,
)
